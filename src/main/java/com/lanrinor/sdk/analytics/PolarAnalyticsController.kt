package com.lanrinor.sdk.analytics

import android.content.Context
import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.sdk.api.NetworkUtils
import com.lanrinor.sdk.client.TBLog
import com.lanrinor.sdk.error.AccountStatusError
import com.lanrinor.sdk.model.ConnectionAnalyticEvent
import com.lanrinor.sdk.model.ConnectionAnalyticEventStep
import com.lanrinor.sdk.model.RatingAnalyticEvent
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import kotlin.jvm.JvmOverloads

/**
 *  Provides a means for an integration of the SDK to add to the various elements
 *  that make up a [ConnectionAnalyticEvent].
 */

object PolarAnalyticsController {

    var analyticsEnabled = true

    private var clientValues: Map<String, Any>? = emptyMap()
    private var connectingFrom: String? = null
    private var connectingTo: String? = null
    private var clock: PolarClock = PolarAnalyticsClock()
    private var lastStepUptime: BigDecimal? = null
    private var currentEvent: ConnectionAnalyticEvent? = null
    private var lastEventId: String? = null
    /**
     * Read once when the object is first used, so every event shares this session id.
     */
    private val sessionId = AnalyticsSession.getSessionId()

    /**
     * Deletes the current [ConnectionAnalyticEvent]
     */
    private fun clearEvent() {
        currentEvent = null
        lastStepUptime = null
    }

    /**
     * Creates a new [ConnectionAnalyticEvent] with the required
     * parameters to properly identify session, event, and client type.
     */
    private fun createEvent(): ConnectionAnalyticEvent {
        val event = ConnectionAnalyticEvent(
            sessionId = sessionId,
            eventId = UUID.randomUUID().toString(),
            clientValues = clientValues
        ).apply {
            connectingFrom = this@PolarAnalyticsController.connectingFrom
            connectingTo = this@PolarAnalyticsController.connectingTo
        }
        return event
    }

    /**
     * Ends the current connection event and sends it out for processing
     * if the event is not null and the analytics are enabled.
     *
     * @property success Will be true or false depending on if connection was successful.
     * @property repository Allows us to send completed event out for processing.
     */
    private suspend fun finalizeAndSendConnectionEvent(
        success: Boolean,
        repository: AnalyticsRepository
    ): PolarAnalyticsStatus {
        // The event is taken and the state cleared before any outcome is chosen, so every return
        // path leaves no current event and no step mark. lastEventId becomes null when there was
        // no event, so a later rating is not tied to an earlier connection.
        val event = currentEvent
        clearEvent()
        lastEventId = event?.eventId

        // The null check comes first; with analytics disabled the event is still cleared and its
        // id kept for ratings, but nothing is sent.
        return when {
            event == null -> PolarAnalyticsStatus.MalformedConnectionAnalyticEvent("ConnectionEvent is null!")
            !analyticsEnabled -> PolarAnalyticsStatus.ConnectionAnalyticsIsDisabled()
            else -> event.finalize(success).also {
                // Only an Ok result from finalize is sent; any other status is returned and the
                // event is dropped.
                if (it is PolarAnalyticsStatus.Ok) {
                    repository.sendAnalyticsEvent(event)
                }
            }
        }
    }

    /**
     * Returns the time lapsed since the [lastStepUptime] was last updated as
     * taken by the [clock]
     */
    private fun timeSinceLastStep(): BigDecimal? {
        // Yields null until markStepUptime has run, so steps after softStartConnection alone carry
        // no time. Each call re-marks the uptime: a mark at 100.0 s and a step at 102.5 s give
        // 2.5, and the next step is timed from 102.5.
        val stepTime = lastStepUptime?.let {
            clock.uptimeInSeconds().subtract(it).also {
                lastStepUptime = clock.uptimeInSeconds()
            }
        }
        return stepTime
    }

    private fun markStepUptime() {
        lastStepUptime = clock.uptimeInSeconds()
    }

    /**
     * Adds the step to the current [ConnectionAnalyticEvent] and returns its [PolarAnalyticsStatus].
     * Without a current event, a client step yields ConnectionAnalyticEventNotInitialized
     * and any other step yields Ok.
     */
    private fun addStep(step: ConnectionAnalyticEventStep): PolarAnalyticsStatus {
        // With no current event only a client step reports a problem; other steps return Ok and
        // are not recorded anywhere.
        val status = (currentEvent?.addStep(step) ?: if (step is ConnectionAnalyticEventStep.ClientStep) {
            PolarAnalyticsStatus.ConnectionAnalyticEventNotInitialized()
        } else {
            PolarAnalyticsStatus.Ok()
        })
        return status
    }

    /**
     * Adds a client step to the analytics event for tracking the step's elapsed time,
     * and converts the elapsed time to seconds.
     */
    fun addClientStep(elapsedTimeInMillis: Long): PolarAnalyticsStatus {
        // Dividing by 1000 always terminates, so this never throws for a non-terminating quotient;
        // 1500 ms gives 1.5.
        val elapsedTimeInSeconds = BigDecimal(elapsedTimeInMillis).divide(BigDecimal(1000.0))
        return addStep(ConnectionAnalyticEventStep.ClientStep(elapsedTimeInSeconds))
    }

    /**
     * Cancels the current connection analytics event.
     */
    fun cancelEvent() {
        // Unlike finalizing, lastEventId is kept, so a rating still attaches to the last finalized
        // event.
        currentEvent = null
        lastStepUptime = null
    }

    fun determineNetworkType(context: Context) {
        currentEvent?.networkType = NetworkUtils.getTypeOfNetwork(context)
    }

    /**
     * Provides a means to disconnect the current Vpn connection with its
     * associated analytics event.  If the disconnect is unexpected, the
     * event is ended and sent for proper processing.  Otherwise, the event
     * is cancelled to keep false data out of processing.
     *
     * @param disconnectFromException When true, an unexpected disconnect has occurred.  When false, a voluntary
     * disconnect has occurred
     */
    suspend fun disconnect(
        disconnectFromException: Boolean,
        repository: AnalyticsRepository
    ) {
        // A voluntary disconnect discards the event without sending it.
        if (disconnectFromException) {
            finalizeAndSendConnectionEvent(false, repository)
        } else {
            cancelEvent()
        }
    }

    fun endOfAPIStep(success: Boolean): PolarAnalyticsStatus {
        return addStep(ConnectionAnalyticEventStep.ApiStep(timeSinceLastStep(), success))
    }

    fun endOfConnectStep(
        success: Boolean,
        obfuscation: Boolean
    ): PolarAnalyticsStatus {
        return addStep(ConnectionAnalyticEventStep.ConnectionStep(timeSinceLastStep(), success, obfuscation))
    }

    @JvmOverloads
    fun endOfSdkStep(success: Boolean = true): PolarAnalyticsStatus {
        return addStep(ConnectionAnalyticEventStep.SdkStep(timeSinceLastStep(), success))
    }

    fun endOfUserAuthorizationStep(success: Boolean): PolarAnalyticsStatus {
        return addStep(ConnectionAnalyticEventStep.UserAuthorizationStep(timeSinceLastStep(), success))
    }

    fun errorOccurred(throwable: Throwable) {
        when (throwable) {
            is AccountStatusError, is IOException -> {
                TBLog.e(
                    "PolarAnalyticsController",
                    "A throwable of type AccountStatusError or IOException was thrown with " +
                        "message: ${throwable.message}. PolarAnalyticsController is taking no action."
                )
            }
            else -> {
                TBLog.e(
                    "PolarAnalyticsController",
                    "An unexpected exception was thrown with " +
                        "message: ${throwable.message}. PolarAnalyticsController is adding a failed SDK step to the " +
                        "connection analytic event."
                )
                // Also re-marks the step uptime, so the next step is timed from here.
                endOfSdkStep(false)
            }
        }
    }

    /**
     * Provides the means for an integration of the SDK to update the analytics event with the
     * latest connection state
     */
    suspend fun processVpnStatusUpdate(
        analyticsRepository: AnalyticsRepository,
        status: VpnConnectionStatus,
        obfuscation: Boolean
    ): PolarAnalyticsStatus {
        return when (status) {
            VpnConnectionStatus.CONNECTED -> {
                // The step must be added before finalizing, because finalizing clears the current
                // event and a later step would not be recorded.
                endOfConnectStep(true, obfuscation)
                finalizeAndSendConnectionEvent(true, analyticsRepository)
            }
            VpnConnectionStatus.ERROR, VpnConnectionStatus.AUTHENTICATION_FAILURE -> {
                endOfConnectStep(false, obfuscation)
                finalizeAndSendConnectionEvent(false, analyticsRepository)
            }
            else -> { PolarAnalyticsStatus.Ok() }
        }
    }

    /**
     * Sends a [RatingAnalyticEvent] for processing. If the connectionAnalyticEventId is null,
     * we cannot match the [RatingAnalyticEvent] with a corresponding [ConnectionAnalyticEvent]
     */
    suspend fun sendRatingAnalyticEvent(
        analyticsRepository: AnalyticsRepository,
        ratingAnalyticEvent: RatingAnalyticEvent
    ) {
        // Ratings attach only to the id kept by the last finalize; nothing is sent until a
        // connection event has been finalized.
        lastEventId?.let {
            ratingAnalyticEvent.eventId = it
            analyticsRepository.sendAnalyticsEvent(ratingAnalyticEvent)
        } ?: run {
            TBLog.e(
                "PolarAnalyticsController",
                "Could not send given RatingAnalyticEvent because connectionAnalyticEventId is null"
            )
        }
    }

    /**
     * Stored values seed every later event; the current event, if any, is updated too.
     */
    fun setClientValues(clientValues: Map<String, Any>?) {
        this.clientValues = clientValues
        currentEvent?.apply { this.clientValues = clientValues }
    }

    fun setConnectingFrom(countryCode: String) {
        currentEvent?.connectingFrom = countryCode
        connectingFrom = countryCode
    }

    fun setConnectingTo(countryCode: String) {
        currentEvent?.connectingTo = countryCode
        connectingTo = countryCode
    }

    /**
     * Soft start of connection.
     * Only creates a connection event if one is not yet present.
     */
    fun softStartConnection() {
        // The step uptime is not marked here, so step times stay null until startConnection.
        currentEvent = currentEvent ?: createEvent()
    }

    /**
     * Starts connection, creates the event if one is not present.
     * Resets the last step uptime to the current one.
     */
    @JvmOverloads
    fun startConnection(
        /**
         * Was reconnect used to start this connection? If null, will not
         * update the reconnect state.
         */
        reconnect: Boolean? = null,
        /**
         * Was auto used to start this connection? If null, will not
         * update the auto state.
         */
        auto: Boolean? = null,
        clock: PolarClock = PolarAnalyticsClock()
    ) {
        // The clock is replaced on every call; a call without one installs a new
        // PolarAnalyticsClock.
        this.clock = clock
        currentEvent = currentEvent ?: createEvent()
        // A null flag leaves the existing value on an event that was already present.
        auto?.let { value ->
            currentEvent?.apply { this.auto = value }
        }
        reconnect?.let { value ->
            currentEvent?.apply { this.reconnect = value }
        }
        // Marked even when the event already existed, which restarts step timing from now.
        markStepUptime()
    }
}
