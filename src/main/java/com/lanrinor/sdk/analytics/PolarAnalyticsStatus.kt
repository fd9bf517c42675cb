/*
 * Status results for connection analytics. Each subtype passes a fixed or supplied message to the
 * base class, which logs it under TAG when the instance is built.
 */
package com.lanrinor.sdk.analytics

import com.lanrinor.sdk.client.TBLog

sealed class PolarAnalyticsStatus(message: String? = null) {
    /**
     * Runs on every construction, so creating a status logs it. A null message, as with Ok, logs
     * nothing.
     */
    init {
        message?.let {
            TBLog.d(TAG, message)
        }
    }
    class ConnectionAnalyticEventNotInitialized : PolarAnalyticsStatus(
        "The ConnectionAnalyticEvent have not been initialized! Ensure startConnection(true/false) is called before trying to add a client step!"
    )
    class PolarAnalyticControllerTimerNotInitialized : PolarAnalyticsStatus(
        "The timers in PolarAnalyticController have not been initialized! Ensure startConnection(true) is called before a connection attempt starts!"
    )
    class ClientStepAddedLate : PolarAnalyticsStatus(
        "The attempt to add a client step has been made too late and  the client step has not been added to the ConnectionAnalyticEvent's steps. It should always be called before the connection is started."
    )
    /**
     * The only subtype whose message comes from the caller. With the default null, it logs
     * nothing.
     */
    class MalformedConnectionAnalyticEvent(message: String? = null) : PolarAnalyticsStatus(message)
    class ConnectionAnalyticsIsDisabled : PolarAnalyticsStatus(
        "Connection analytics has been disabled by the client. The ConnectionAnalyticEvent will not be sent."
    )
    class Ok : PolarAnalyticsStatus()

    companion object {
        const val TAG = "PolarAnalyticsStatus"
    }
}
