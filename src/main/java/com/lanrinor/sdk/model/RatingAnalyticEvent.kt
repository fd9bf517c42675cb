/*
 * Records a user's rating, reason and comment as an analytic event serialized by Gson.
 */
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
     * Not a constructor parameter, so it starts empty.
     */
    @SerializedName("event_id")
    override var eventId: String = ""

    /**
     * Defaults to the rating type's string.
     */
    @SerializedName("event_type")
    override var eventType: String = AnalyticEventType.RATING.eventTypeString

}
