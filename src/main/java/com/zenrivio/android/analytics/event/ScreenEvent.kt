package com.zenrivio.android.analytics.event

import com.android.eventsbus.Event

/**
 * A screen view's analytics hit: its properties (hit_*) are the event's data.
 */
class ScreenEvent(properties: Map<String, Any>) : Event() {
    init {
        data.putAll(properties)
    }
}
