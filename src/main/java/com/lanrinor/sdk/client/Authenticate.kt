/*
 * Sends the JSON token to the current API service inside a flow, retries up to getNumRetries times
 * while retryAuthentication allows it, then passes a final error to handleAuthenticationError or
 * the response to AuthenticateCollector.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.analytics.PolarAnalyticsController
import com.lanrinor.sdk.model.PolarJsonToken
import com.lanrinor.sdk.view.PolarCallback
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retry

internal suspend fun PolarbearVpnClient.runAuthentication(jsonToken: String, callback: PolarCallback) {
    val userToken = PolarJsonToken(jsonToken, partnerName)
    PolarAnalyticsController.endOfSdkStep()
    // Read once, so every retry, the error handler and the collector use this same service.
    val apiService = apiServicePriorityQueue.currentApiService

    flow { emitAuthentication(apiService, userToken) }
        .retry(getNumRetries().toLong()) { retryAuthentication(it) }
        .catch { handleAuthenticationError(apiService, it, callback) }
        .collect(AuthenticateCollector(this, apiService, callback))
}
