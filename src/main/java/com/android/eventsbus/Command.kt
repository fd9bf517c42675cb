package com.android.eventsbus

/**
 * Publishes events on the app's event bus.
 */
object Command {
    fun publish(event: Event) {
        event.publish()
    }
}
