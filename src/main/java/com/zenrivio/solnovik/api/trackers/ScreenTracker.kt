/*
 * Builds a screen-type tracker in which the screen name serves as both the unique identifier and
 * the screen key. It offers the same action, category, label and value setters as events.
 */
package com.zenrivio.solnovik.api.trackers

import android.content.Context

import com.zenrivio.solnovik.api.Keys

class ScreenTracker : AnalyticsTracker {
    @Deprecated("")
    constructor(context: Context?, screenName: String) : super(
        context,
        AnalyticsTrackerType.SCREEN, screenName
    ) {
        super.screen(screenName)
    }

    constructor(screenName: String) : super(AnalyticsTrackerType.SCREEN, screenName) {
        // Writes the name again under the screen key, so a screen "Home" stores "Home" under both
        // the identifier and screen keys.
        super.screen(screenName)
    }

    fun action(action: String?): ScreenTracker {
        // A null argument throws NullPointerException through the !!.
        add(Keys.Event.ACTION.value, action!!)
        return this
    }

    fun category(category: String?): ScreenTracker {
        add(Keys.Event.CATEGORY.value, category!!)
        return this
    }

    fun label(label: String?): ScreenTracker {
        add(Keys.Event.LABEL.value, label!!)
        return this
    }

    fun value(value: Int): ScreenTracker {
        add(Keys.Event.VALUE.value, value.toString())
        return this
    }
}
