/*
 * Mutable record of one event's priority, profile names, version and optional attribute rules.
 */
package com.zenrivio.solnovik.data.events

import com.zenrivio.solnovik.data.AttributeConfig

data class Event (
        var priority : String,
        var profileNames : ArrayList<String>,
        var current_event_version : Int,
        var attributeRules : HashMap<String , AttributeConfig>?
)
