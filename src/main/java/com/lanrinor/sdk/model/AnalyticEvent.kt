package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * An event sent to the analytics API.
 */
open class AnalyticEvent {
    @SerializedName("event_id")
    open var eventId: String = ""

    @SerializedName("event_type")
    open var eventType: String = ""
}
