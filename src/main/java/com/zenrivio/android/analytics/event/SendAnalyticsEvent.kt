package com.zenrivio.android.analytics.event

import com.android.eventsbus.Event

/**
 * An analytics hit to send: its properties (hit_*) are the event's data.
 */
class SendAnalyticsEvent(properties: Map<String, Any>) : Event() {
    init {
        data.putAll(properties)
    }
}
