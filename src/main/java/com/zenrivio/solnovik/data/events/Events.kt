/*
 * Versioned map from event name to Event, with a key lookup.
 */
package com.zenrivio.solnovik.data.events

data class Events (
        var version : String ,
        var data : HashMap <String , Event>
)  {
    /**
     * Keys must match exactly, so any difference in case or spacing gives false.
     */
    fun isPresent(eventName: String): Boolean {
        return data.containsKey(eventName)
    }
}
