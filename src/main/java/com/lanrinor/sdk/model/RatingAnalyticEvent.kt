package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Holds details regarding a user rating event
 */
data class RatingAnalyticEvent(
    @SerializedName("rating")
    var rating: String = "",
    @SerializedName("rating_reason")
    var ratingReason: String = "",
    @SerializedName("rating_comment")
    var ratingComment: String = ""
) : AnalyticEvent() {

    /**
     * Defaults to the rating type string, so each instance serializes as a rating event unless
     * reassigned. The type is AnalyticEvent's own field, as Gson takes one field a JSON name.
     */
    init {
        eventType = AnalyticEventType.RATING.eventTypeString
    }

}
