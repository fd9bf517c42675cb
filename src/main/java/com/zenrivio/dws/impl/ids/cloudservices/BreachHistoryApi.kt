/*
 * Retrofit endpoints for breach details, breach history and remediation, all posted with a trace
 * id and client-context header; the two lookup calls also send Accept-Language.
 */
package com.zenrivio.dws.impl.ids.cloudservices

import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.publicdetails.PublicBreachDetailsRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.publicdetails.PublicBreachDetailsResponse
import com.zenrivio.dws.impl.ids.cloudservices.breachhistory.BreachHistoryRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachhistory.BreachHistoryResponse2
import com.zenrivio.dws.impl.ids.cloudservices.remediation.RemediateRequest
import com.zenrivio.dws.impl.ids.cloudservices.remediation.RemediateResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface BreachHistoryApi {
    /**
     * Same path as PrivateBreachHistoryApi, but with a public request type and no Authorization
     * header.
     */
    @POST("/breach/v1/BreachDetails")
    fun getPublicBreachDetails(
        @Body publicBreachDetailRequest: PublicBreachDetailsRequest,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String,
        @Header("Accept-Language") acceptLanguage: String
    ): Call<PublicBreachDetailsResponse>

    /**
     * Returns BreachHistoryResponse2 from the v1 BreachHistory path, with no Authorization header.
     */
    @POST("/breach/v1/BreachHistory")
    fun getBreachHistory(
        @Body breachHistoryRequest: BreachHistoryRequest,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String,
        @Header("Accept-Language") acceptLanguage: String
    ): Call<BreachHistoryResponse2>

    /**
     * The v1 and v2 remediation calls share request and response types and differ only in path, so
     * the caller picks the version by which method it invokes.
     */
    @POST("/remediation/v1/remediate")
    fun remediateBreach(
        @Body remediateBreach: RemediateRequest,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String
    ): Call<RemediateResponse>

    @POST("/remediation/v2/remediate")
    fun remediateBreachV2(
        @Body remediateBreach: RemediateRequest,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String
    ): Call<RemediateResponse>
}
