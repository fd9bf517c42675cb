/*
 * Builds a map of screen-view analytics properties from the constructor values and publishes it as
 * a ScreenEvent. Each call to publish builds a fresh map. Optional keys are left out of the map
 * when their values are absent.
 */
package com.zenrivio.android.sdk.analytics

import com.android.util.AnalyticsUtil
import com.zenrivio.android.analytics.event.ScreenEvent

import java.util.HashMap

class ScreenAnalytics(
    val screenName: String,
        val feature: String,
        val category: String,
        val trigger: String,
        val screenType: String? = null,
        val screenDetails: String? = null,
        val screenCard: String = "screen",
        val interactive: Boolean = true,
        private val hitStatus: String? = null,
        val screenFlow: String? = null
        ) {


    fun publish() {

        val props = HashMap<String, Any>()
        props["hit_feature"] = feature
        props["hit_category_0"] = category
        props["hit_trigger"] = trigger
        props["hit_screen"] = screenName
        // A null status is reported as "success", so this label is always present.
        props["hit_label_0"] = hitStatus?:"success"
        if(screenType != null)
            props["hit_label_3"] = screenType
        // The load time is read from AnalyticsUtil at the moment of publishing, not at
        // construction.
        props["hit_label_4"] = AnalyticsUtil.screenLoadTime
        props["hit_label_5"] = screenCard
        // Blank details count as absent, so label 6 is set only for non-blank text, and the !!
        // cannot fail here.
        if(screenDetails.isNullOrBlank().not())
            props["hit_label_6"] = screenDetails!!
        props["hit_engagement_interactive"] = interactive
        if(screenFlow != null) {
            props["hit_label_8"] = screenFlow
        }

        ScreenEvent(props).publish()
    }

}
