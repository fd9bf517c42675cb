/*
 * Packs a log entry's priority, tag, message and optional throwable into the event's data, then
 * publishes it.
 */
package com.zenrivio.android.debug

import com.android.eventsbus.Event

class McLogEvent: Event() {

    public fun logMessage(priority: Int, tag: String, message: String, t : Throwable?) {
        data["priority"] = priority
        data["tag"] = tag
        data["message"] = message
        t?.let {
            data["throwable"] = it
        }
        publish()
    }
}
