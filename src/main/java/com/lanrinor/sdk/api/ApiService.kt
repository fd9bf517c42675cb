/*
 * Models one API endpoint with a bounded success score from -3 to 3 that drops by one on each
 * failed request and rises by one on each success. Sorting a list of services puts the highest
 * score first, and compareTo breaks ties by preferring the base API, then the US gateway, then the
 * FR gateway. Each of the three subclasses builds its polarbearApi client in its initializer
 * through Provider.api, using the service's url as the base URL, so the client exists as soon as
 * the object does.
 */
package com.lanrinor.sdk.api

import android.content.Context
import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.client.Provider
import com.lanrinor.sdk.security.PinnedHostCertificateSet
import java.io.InputStream

sealed class ApiService constructor(var name: String, var url: String, private var requestSuccessCounter: Int = 0) : Comparable<ApiService> {

    /**
     * Assigned in every subclass's init block; being lateinit, it throws if read before that.
     */
    lateinit var polarbearApi: PolarbearApi

    private val maxRequestSuccessCounter = 3
    /**
     * Public because ApiServicePriorityQueue compares the top service's score with this floor to
     * decide when to reset all scores.
     */
    val minRequestSuccessCounter = -3

    fun fetchRequestSuccessCounter(): Int = requestSuccessCounter

    /**
     * Stops at -3, so a long run of failures leaves a service at most three successes away from a
     * score of 0.
     */
    fun requestFailed() {
        if (requestSuccessCounter > minRequestSuccessCounter) {
            --requestSuccessCounter
        }
    }

    fun requestSucceeded() {
        if (requestSuccessCounter < maxRequestSuccessCounter) {
            ++requestSuccessCounter
        }
    }

    fun resetRequestSuccessCounter() {
        requestSuccessCounter = 0
    }

    /**
     * Higher scores sort first: with this at 2 and other at 1 the difference is -1, so this comes
     * ahead. On equal scores the base API returns -1, the US gateway returns -1 against anything
     * but the base API, and every other tie returns 1, so the result is never 0.
     */
    override fun compareTo(other: ApiService): Int {
        val difference = other.requestSuccessCounter - this.requestSuccessCounter
        if (difference != 0) return difference
        if (name == ApiConstants.BASE_API) return -1
        if (other.name != ApiConstants.BASE_API && name == ApiConstants.US_GATEWAY_API) return -1
        return 1
    }

    /**
     * The base endpoint takes its URL from the caller, while both gateways use fixed URLs from
     * ApiConstants.
     */
    class BaseApi(
        baseApiUrl: String,
        credential: Credential,
        pinnedHostCertificateSet: PinnedHostCertificateSet,
        certificateInputStream: InputStream?,
        context: Context,
        enableOkHttpRequestLogging: Boolean
    ) : ApiService(ApiConstants.BASE_API, baseApiUrl) {

        /**
         * The superclass constructor has already set url by the time this runs, so the client gets
         * the caller's URL.
         */
        init {
            polarbearApi = Provider.api(
                credential = credential,
                baseUrl = url,
                pinnedHostCertificateSet = pinnedHostCertificateSet,
                certificateInputStream = certificateInputStream,
                context = context,
                enableOkHttpRequestLogging = enableOkHttpRequestLogging
            )
        }
    }

    class UsGatewayApi(
        credential: Credential,
        pinnedHostCertificateSet: PinnedHostCertificateSet,
        certificateInputStream: InputStream?,
        context: Context,
        enableOkHttpRequestLogging: Boolean
    ) : ApiService(ApiConstants.US_GATEWAY_API, ApiConstants.API_US_GATEWAY_URL) {

        init {
            polarbearApi = Provider.api(
                credential = credential,
                baseUrl = url,
                pinnedHostCertificateSet = pinnedHostCertificateSet,
                certificateInputStream = certificateInputStream,
                context = context,
                enableOkHttpRequestLogging = enableOkHttpRequestLogging
            )
        }
    }

    class FrGatewayApi(
        credential: Credential,
        pinnedHostCertificateSet: PinnedHostCertificateSet,
        certificateInputStream: InputStream?,
        context: Context,
        enableOkHttpRequestLogging: Boolean
    ) : ApiService(ApiConstants.FR_GATEWAY_API, ApiConstants.API_FR_GATEWAY_URL) {

        init {
            polarbearApi = Provider.api(
                credential = credential,
                baseUrl = url,
                pinnedHostCertificateSet = pinnedHostCertificateSet,
                certificateInputStream = certificateInputStream,
                context = context,
                enableOkHttpRequestLogging = enableOkHttpRequestLogging
            )
        }
    }
}
