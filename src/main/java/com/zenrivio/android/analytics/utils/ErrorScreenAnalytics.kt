/*
 * Builds one screen-view analytics hit from the constructor properties and sends it as a
 * ScreenEvent through Command each time publish is called. Only screenName has no default, and
 * every property is a var, so a caller can change values before publishing.
 */
package com.zenrivio.android.analytics.utils

import com.android.eventsbus.Command
import com.android.util.AnalyticsUtil
import com.zenrivio.android.analytics.event.ScreenEvent

import java.util.HashMap

class ErrorScreenAnalytics (
    var feature : String = "id_protection",
    var category: String = "protection",
    var trigger: String = "manual",
    var engagementInteractive: Int = 1,
    var screenName: String,
    var result: String = "success",
    var screenType: String = "details",
    var screenDetails: String = "",
    var screenFlow: String = "identity") {
    fun publish() {
        val event = HashMap<String, Any>().apply {
            put("hit_feature", feature)
            put("hit_category_0", category)
            put("hit_trigger", trigger)
            put("hit_engagement_interactive", engagementInteractive)
            put("hit_screen", screenName)
            put("hit_label_0", result)
            put("hit_label_3", screenType)
            put("hit_label_4", AnalyticsUtil.screenLoadTime)
            // Blank values are left out of the map. With the defaults, hit_label_6 is omitted
            // because screenDetails is empty, while hit_label_8 carries "identity".
            if(!screenDetails.isNullOrBlank())
                put("hit_label_6",screenDetails)
            if(!screenFlow.isNullOrBlank())
                put("hit_label_8",screenFlow)

        }
        Command.publish(ScreenEvent(event))
}
}
