package com.zenrivio.android.analytics.event

import com.android.eventsbus.Event

/**
 * A card view's analytics hit: its properties (hit_*) are the event's data.
 */
class CardEvent(properties: Map<String, Any>) : Event() {
    init {
        data.putAll(properties)
    }
}
