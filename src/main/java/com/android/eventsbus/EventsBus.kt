package com.android.eventsbus

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's event bus: each published event goes to every subscriber.
 */
object EventsBus {
    private val subscribers = CopyOnWriteArrayList<(Event) -> Unit>()

    fun subscribe(subscriber: (Event) -> Unit) {
        subscribers.add(subscriber)
    }

    internal fun post(event: Event) {
        for (subscriber in subscribers) {
            subscriber(event)
        }
    }
}
