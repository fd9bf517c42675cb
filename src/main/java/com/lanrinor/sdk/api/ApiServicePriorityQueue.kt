/*
 * Keeps the configured ApiService endpoints in a list ordered so that currentApiService, the first
 * element, is the one to use next. configureBaseApiService adds the base endpoint and
 * enableBlueBear adds the US and FR gateways; callers then report each request's outcome by
 * service name, which moves that service's score and resorts the list. configureBaseApiService
 * must run before any outcome is reported, and enableBlueBear before a report names anything but
 * the base API, because the lookups read lateinit fields that throw until set.
 */
package com.lanrinor.sdk.api

import android.content.Context
import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.client.TBLog
import com.lanrinor.sdk.security.PinnedHostCertificateSet
import java.io.InputStream
import java.util.Collections

class ApiServicePriorityQueue {

    /**
     * Every configured service; index 0 is the preferred one after each reorder.
     */
    private val apiServices: MutableList<ApiService> = Collections.synchronizedList(mutableListOf<ApiService>())

    private lateinit var basicApiService: ApiService
    private lateinit var gatewayApiService: ApiService
    private lateinit var frGatewayApiService: ApiService

    // Sorts by success counter; if even the best service has hit the minimum, all counters start over
    private fun reorderServices() {
        // Holding the queue's lock makes the sort, the floor check and the reset one step against
        // concurrent reorders.
        synchronized(this) {
            apiServices.sort()
            // For example, if all three services have failed three times, the top score is -3, so
            // every score returns to 0 and the order becomes base, US gateway, FR gateway.
            if (apiServices[0].fetchRequestSuccessCounter() == apiServices[0].minRequestSuccessCounter) {
                apiServices.forEach { it.resetRequestSuccessCounter() }
                apiServices.sort()
            }
        }
    }

    fun configureBaseApiService(
        baseApiUrl: String,
        credential: Credential,
        pinnedHostCertificateSet: PinnedHostCertificateSet,
        certificateInputStream: InputStream?,
        context: Context,
        enableOkHttpRequestLogging: Boolean
    ) {
        // Each call adds another entry, and basicApiService refers only to the newest one, which
        // is the one that base-name reports update.
        basicApiService = ApiService.BaseApi(
            baseApiUrl,
            credential,
            pinnedHostCertificateSet,
            certificateInputStream,
            context,
            enableOkHttpRequestLogging
        )
        apiServices.add(basicApiService)
        reorderServices()
    }

    /**
     * Both gateways start at 0, so after the reorder they rank behind a base API whose score is 0
     * or higher and ahead of one whose score is negative.
     */
    fun enableBlueBear(
        credential: Credential,
        pinnedHostCertificateSet: PinnedHostCertificateSet,
        certificateInputStream: InputStream?,
        context: Context,
        enableOkHttpRequestLogging: Boolean
    ) {
        gatewayApiService = ApiService.UsGatewayApi(
            credential,
            pinnedHostCertificateSet,
            certificateInputStream,
            context,
            enableOkHttpRequestLogging
        )
        frGatewayApiService = ApiService.FrGatewayApi(
            credential,
            pinnedHostCertificateSet,
            certificateInputStream,
            context,
            enableOkHttpRequestLogging
        )
        apiServices.add(gatewayApiService)
        apiServices.add(frGatewayApiService)
        reorderServices()
    }

    /**
     * Throws IndexOutOfBoundsException while no service has been added.
     */
    val currentApiService: ApiService get() = apiServices[0]
    val size: Int get() = apiServices.size

    /**
     * With base and US gateway both at 0, a failure on base drops it to -1, so the US gateway
     * moves to index 0. A name matching no service changes no score but still triggers a reorder.
     */
    fun requestFailed(apiServiceName: String) {
        TBLog.i("ApiServicePriorityQueue", "PolarBear request failed using $apiServiceName")
        if (apiServiceName == basicApiService.name) {
            basicApiService.requestFailed()
        } else if (apiServiceName == gatewayApiService.name) {
            gatewayApiService.requestFailed()
        } else if (apiServiceName == frGatewayApiService.name) {
            frGatewayApiService.requestFailed()
        }
        reorderServices()
    }

    /**
     * Scores stop at 3, so successes beyond the third no longer widen a service's lead.
     */
    fun requestSucceeded(apiServiceName: String) {
        TBLog.i("ApiServicePriorityQueue", "PolarBear request succeeded using $apiServiceName")
        if (apiServiceName == basicApiService.name) {
            basicApiService.requestSucceeded()
        } else if (apiServiceName == gatewayApiService.name) {
            gatewayApiService.requestSucceeded()
        } else if (apiServiceName == frGatewayApiService.name) {
            frGatewayApiService.requestSucceeded()
        }
        reorderServices()
    }

    companion object
}
