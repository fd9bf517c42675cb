package com.android.eventsbus

/**
 * An event of the app's event bus: its data, handed on publish to the bus's subscribers.
 */
open class Event {
    val data = HashMap<String, Any>()

    fun publish() {
        EventsBus.post(this)
    }
}
