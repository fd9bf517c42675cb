/*
 * Abstract base for typed analytics events, built on Tracker: both constructors record the event
 * type and a unique identifier, and each fluent setter writes one key/value pair and returns the
 * same instance for chaining. Every setter goes through the add override, which returns
 * AnalyticsTracker instead of the Tracker type so chained calls keep these setters available. Data
 * set names go into enrichment data rather than into key/value entries.
 */
package com.zenrivio.solnovik.api.trackers

import android.content.Context
import android.text.TextUtils

import com.zenrivio.solnovik.api.Keys

/**
 * Base class of the SDK
 */

abstract class AnalyticsTracker : Tracker {
    /**
     * Differs from the other constructor only in passing the context on to the Tracker
     * constructor.
     */
    @Deprecated("")
    protected constructor(context: Context?, type: AnalyticsTrackerType, id: String?) : super(context) {
        // Type and identifier are stored at construction, so every subclass instance carries them
        // before any setter runs.
        add(Keys.TYPE.value, type.value)
        add(Keys.UNIQUE_IDENTIFIER.value, id)
    }

    protected constructor(type: AnalyticsTrackerType, id: String?) : super() {
        add(Keys.TYPE.value, type.value)
        add(Keys.UNIQUE_IDENTIFIER.value, id)
    }

    companion object {
        private const val DATA_SET = "DataSet"
    }

    /**
     * Empty or null names are ignored and this is returned unchanged; the !! is reached only after
     * the isEmpty check has ruled out null.
     */
    fun dataSet(dataSetName: String?): AnalyticsTracker {
        if (!TextUtils.isEmpty(dataSetName)) {
            getEnrichmentData(DATA_SET).add(dataSetName!!)
        }
        return this
    }

    /**
     * Stores a readable label rather than the boolean, e.g. false is stored as "Undesired".
     */
    fun desired(isDesiredAction: Boolean): AnalyticsTracker {
        return add(
            Keys.Engagement.DESIRED.value,
            if (isDesiredAction) "Desired" else "Undesired"
        )
    }

    fun feature(featureName: String): AnalyticsTracker {
        return add(Keys.FEATURE.value, featureName)
    }

    /**
     * Likewise false is stored as "Non Interactive".
     */
    fun interactive(isInteractive: Boolean): AnalyticsTracker {
        return add(
            Keys.Engagement.INTERACTIVE.value,
            if (isInteractive) "Interactive" else "Non Interactive"
        )
    }

    /**
     * Calls add and returns this explicitly, with the same result as the setters that return add
     * directly.
     */
    fun label1(label1: String): AnalyticsTracker {
        add(Keys.Event.LABEL1.value, label1)
        return this
    }

    fun label2(label2: String): AnalyticsTracker {
        add(Keys.Event.LABEL2.value, label2)
        return this
    }

    fun label3(label3: String): AnalyticsTracker {
        add(Keys.Event.LABEL3.value, label3)
        return this
    }

    fun label4(label4: String): AnalyticsTracker {
        add(Keys.Event.LABEL4.value, label4)
        return this
    }

    fun label5(label5: String): AnalyticsTracker {
        add(Keys.Event.LABEL5.value, label5)
        return this
    }

    fun screen(screenName: String): AnalyticsTracker {
        return add(Keys.SCREEN.value, screenName)
    }

    fun trigger(triggerName: String): AnalyticsTracker {
        return add(Keys.TRIGGER.value, triggerName)
    }

    fun userIdentifier(userIdentifier: String): AnalyticsTracker {
        return add(Keys.USER_IDENTIFIER.value, userIdentifier)
    }

    /**
     * Takes no argument and always writes the fixed "User Initiated" value under the
     * user-initiated key.
     */
    fun userInitiated(): AnalyticsTracker {
        return add(Keys.Engagement.USER_INITIATED.value, "User Initiated")
    }

    /**
     * Narrows the return type so chains starting from any setter stay typed as AnalyticsTracker.
     */
    override fun add(key: String, value: String?): AnalyticsTracker {
        super.add(key, value)
        return this
    }
}
