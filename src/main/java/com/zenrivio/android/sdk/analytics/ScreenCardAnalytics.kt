/*
 * Builds a card-level analytics property map from the constructor values and publishes it as a
 * CardEvent. Here status and screen type are non-null, so their labels are always set. Details and
 * flow are added only when present.
 */
package com.zenrivio.android.sdk.analytics

import com.android.util.AnalyticsUtil
import com.zenrivio.android.analytics.event.CardEvent

import java.util.HashMap

class ScreenCardAnalytics(
    val screenName: String,
        val feature: String,
        val category: String,
        val trigger: String,
        val screenType: String,
        val screenDetails: String? = null,
        val screenCard: String = "Card",
        val interactive: Boolean = true,
        val hitStatus: String = "success",
        val screenFlow: String? = null
        ) {


    fun publish() {

        val props = HashMap<String, Any>()
        props["hit_feature"] = feature
        props["hit_category_0"] = category
        props["hit_trigger"] = trigger
        props["hit_screen"] = screenName
        props["hit_label_0"] = hitStatus
        // Label 1 always carries the four-letter text "null", never an actual null value.
        props["hit_label_1"] = "null"
        props["hit_label_3"] = screenType
        props["hit_label_4"] = AnalyticsUtil.screenLoadTime
        props["hit_label_5"] = screenCard
        // Null, empty or whitespace-only details skip label 6, so the !! below never sees null.
        if(screenDetails.isNullOrBlank().not())
            props["hit_label_6"] = screenDetails!!
        props["hit_engagement_interactive"] = interactive
        if(screenFlow != null) {
            props["hit_label_8"] = screenFlow
        }

        CardEvent(props).publish()
    }

}
