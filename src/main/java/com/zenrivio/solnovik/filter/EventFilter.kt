/*
 * Accepts an event only when its name is a key of the events map in the configuration held by
 * AnalyticsContext; a null name is rejected.
 */
package com.zenrivio.solnovik.filter

import com.zenrivio.solnovik.AnalyticsContext

object EventFilter {

    fun isValid(eventName: String?): Boolean {

        val jsonConf = AnalyticsContext.getInstance().jsonConfiguration
        val attributes = jsonConf.events
        return if (eventName != null) attributes.data?.containsKey(eventName)!! else false
    }
}
