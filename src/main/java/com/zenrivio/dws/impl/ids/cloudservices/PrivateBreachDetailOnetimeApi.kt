/*
 * Retrofit endpoint that posts a private breach-detail request to the v1 BreachInfo path, sending
 * Authorization, trace id, client-context and Accept-Language headers; unlike the public detail
 * call, it takes an Authorization value.
 */
package com.zenrivio.dws.impl.ids.cloudservices

import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.PrivateBreachDetailRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.PrivateBreachDetailResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface PrivateBreachDetailOnetimeApi {
    @POST("/breach/v1/BreachInfo")
    fun getBreachDetails(
        @Body privateBreachDetailRequest: PrivateBreachDetailRequest,
        @Header("Authorization") authorization: String,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String,
        @Header("Accept-Language") acceptLanguage: String
    ): Call<PrivateBreachDetailResponse>
}
