package com.lanrinor.sdk.client

import com.lanrinor.sdk.analytics.PolarAnalyticsController
import com.lanrinor.sdk.api.ApiService
import com.lanrinor.sdk.view.PolarCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * Takes the authentication response: stores its token as the credential, marks the client
 * authenticated and the service succeeded, then reports success on the main thread.
 */
internal class AuthenticateCollector(
    private val client: PolarbearVpnClient,
    private val apiService: ApiService,
    private val callback: PolarCallback
) : FlowCollector<ResponseBody?> {
    override suspend fun emit(value: ResponseBody?) {
        client.credential.set(value?.string().orEmpty())
        client.isAuthenticated = true
        PolarAnalyticsController.endOfAPIStep(true)
        client.apiServicePriorityQueue.requestSucceeded(apiService.name)
        withContext(Dispatchers.Main) {
            notifyAuthSuccess(callback)
        }
    }
}
