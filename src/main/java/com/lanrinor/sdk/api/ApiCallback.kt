/*
 * Declares the callbacks through which API results reach a listener: authentication success, user
 * info, sent analytics, a selected connectable id, network and reach errors as separate methods,
 * plan change requests, country lists and data usage.
 */
package com.lanrinor.sdk.api

import com.lanrinor.sdk.model.AnalyticEvent
import com.lanrinor.sdk.model.Country
import com.lanrinor.sdk.model.DataUsageResponse
import com.lanrinor.sdk.model.UserInfo

interface ApiCallback {
    fun onAuthSuccess()
    fun onUserInfo(userInfo: UserInfo)
    fun onAnalyticsSent(analyticEvent: AnalyticEvent)
    fun onConnectableSelected(connectableId: Int)
    fun onNetworkError(throwable: Throwable)
    fun onReachError(throwable: Throwable)
    fun onPlanChangeRequested()
    fun onCountryListResponse(countries: List<Country>)
    fun onDataUsageResponse(response: DataUsageResponse)
}
