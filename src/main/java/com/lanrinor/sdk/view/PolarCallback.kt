package com.lanrinor.sdk.view

import com.lanrinor.sdk.model.AnalyticEvent

/**
 * Results of the client calls, on the main thread.
 */
interface PolarCallback {
    fun onSuccess(result: Any?)

    fun onError(throwable: Throwable)

    fun onDisconnected()

    fun onConnectedFastest(connectableId: Int?)

    fun onAuthenticationFailed()

    fun onVpnPermissionRequired()

    fun onAnalyticsSent(analyticEvent: AnalyticEvent)
}
