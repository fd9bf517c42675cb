package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * An event sent to the analytics API. The kinds of event override the id and the type under their
 * JSON names; the fields here are transient, as Gson takes one field a JSON name.
 */
open class AnalyticEvent {
    @Transient
    @SerializedName("event_id")
    open var eventId: String = ""

    @Transient
    @SerializedName("event_type")
    open var eventType: String = ""
}
