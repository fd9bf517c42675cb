/*
 * Records one connection attempt for analytics. Steps are appended with addStep until finalize
 * sets success, and after that addStep refuses further steps. Each call reports its outcome as a
 * PolarAnalyticsStatus instead of throwing.
 */
package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName
import com.lanrinor.sdk.analytics.PolarAnalyticsStatus

/**
 * The steps of one connection attempt, sent once the attempt ends.
 */
class ConnectionAnalyticEvent(
    @SerializedName("session")
    val sessionId: String = "",
    @SerializedName("event_id")
    override var eventId: String = "",
    @SerializedName("client_values")
    var clientValues: Map<String, Any>? = emptyMap()
) : AnalyticEvent() {

    /**
     * Fixed to the connect type string, overriding the empty base default.
     */
    @SerializedName("event_type")
    override var eventType: String = AnalyticEventType.CONNECT.eventTypeString

    @SerializedName("connecting_from")
    var connectingFrom: String? = null

    @SerializedName("connecting_to")
    var connectingTo: String? = null

    @SerializedName("network_type")
    var networkType: String? = null

    @SerializedName("auto")
    var auto: Boolean = false

    @SerializedName("reconnect")
    var reconnect: Boolean = false

    /**
     * Stays null until finalize; a non-null value marks the event as closed to new steps.
     */
    @SerializedName("success")
    var success: Boolean? = null

    @SerializedName("steps")
    val steps: MutableList<ConnectionAnalyticEventStep> = mutableListOf()

    /** A client step is only taken before the connection step starts. */
    fun addStep(step: ConnectionAnalyticEventStep): PolarAnalyticsStatus {
        if (success != null) {
            return PolarAnalyticsStatus.MalformedConnectionAnalyticEvent("Event already finalized")
        }
        // Example: with steps [client, connection], another client step is refused as
        // ClientStepAddedLate, while an sdk step would still be added.
        if (step is ConnectionAnalyticEventStep.ClientStep &&
            steps.any { it is ConnectionAnalyticEventStep.ConnectionStep }) {
            return PolarAnalyticsStatus.ClientStepAddedLate()
        }
        steps.add(step)
        return PolarAnalyticsStatus.Ok()
    }

    fun finalize(success: Boolean): PolarAnalyticsStatus {
        // An event with no steps cannot be finalized, so success stays null and steps can still be
        // added.
        if (steps.isEmpty()) {
            return PolarAnalyticsStatus.MalformedConnectionAnalyticEvent("No steps in event $eventId")
        }
        this.success = success
        return PolarAnalyticsStatus.Ok()
    }
}
