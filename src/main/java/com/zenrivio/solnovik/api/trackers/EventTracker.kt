/*
 * Builds an event-type tracker whose id becomes its unique identifier. Its action, category, label
 * and value setters return EventTracker for chaining.
 */
package com.zenrivio.solnovik.api.trackers

import android.content.Context

import com.zenrivio.solnovik.api.Keys

open class EventTracker : AnalyticsTracker {
    @Deprecated("")
    constructor(context: Context?, id: String?) : super(
        context, AnalyticsTrackerType.EVENT,
        id
    )

    constructor(id: String?) : super(AnalyticsTrackerType.EVENT, id)

    fun action(action: String?): EventTracker {
        // The !! makes a null argument throw NullPointerException instead of being skipped, as in
        // category and label.
        add(Keys.Event.ACTION.value, action!!)
        return this
    }

    fun category(category: String?): EventTracker {
        add(Keys.Event.CATEGORY.value, category!!)
        return this
    }

    fun label(label: String?): EventTracker {
        add(Keys.Event.LABEL.value, label!!)
        return this
    }

    fun value(value: Int): EventTracker {
        // Stored as decimal text, e.g. 42 becomes "42".
        add(Keys.Event.VALUE.value, value.toString())
        return this
    }
}
