/*
 * Retrofit endpoint for private breach history, posted to the same v1 BreachDetails path as
 * BreachHistoryApi.getPublicBreachDetails. It differs by adding an Authorization header and using
 * the private request and response types.
 */
package com.zenrivio.dws.impl.ids.cloudservices

import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.privatehistory.PrivateBreachHistoryRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.privatehistory.PrivateBreachHistoryResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface PrivateBreachHistoryApi {
    @POST("/breach/v1/BreachDetails")
    fun getPrivateBreachDetails(
        @Body privateBreachHistoryRequest: PrivateBreachHistoryRequest,
        @Header("Authorization") authorization: String,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String,
        @Header("Accept-Language") acceptLanguage: String
    ): Call<PrivateBreachHistoryResponse>
}
