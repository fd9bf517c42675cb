/*
 * Handles a final authentication failure: closes the API analytics step as failed, reports the
 * service's name as failed to the priority queue, records the cause, then dispatches it to the
 * callback.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.analytics.PolarAnalyticsController
import com.lanrinor.sdk.api.ApiService
import com.lanrinor.sdk.view.PolarCallback

internal suspend fun PolarbearVpnClient.handleAuthenticationError(
    apiService: ApiService,
    cause: Throwable,
    callback: PolarCallback
) {
    PolarAnalyticsController.endOfAPIStep(false)
    apiServicePriorityQueue.requestFailed(apiService.name)
    PolarAnalyticsController.errorOccurred(cause)
    dispatchError(cause, callback)
}
