package com.lanrinor.sdk.view

import com.lanrinor.sdk.model.AnalyticEvent
import com.lanrinor.sdk.model.UserInfo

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

    fun onAuthSuccess() = onSuccess(true)

    fun onUserInfo(userInfo: UserInfo) = onSuccess(userInfo)

    fun onPlanChangeRequested() = onSuccess(null)

    fun onNetworkError(throwable: Throwable) = onError(throwable)

    fun onReachError(throwable: Throwable) = onError(throwable)

    fun onNeedsVpnPermission() = onVpnPermissionRequired()
}
