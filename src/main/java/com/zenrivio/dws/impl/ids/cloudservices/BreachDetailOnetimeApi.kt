/*
 * Retrofit endpoint for the v1 BreachCount path, taking the same request and response types as
 * BreachCountOneimeApiV2 but sending no Authorization header, only the trace and client-context
 * headers.
 */
package com.zenrivio.dws.impl.ids.cloudservices

import com.zenrivio.dws.impl.ids.cloudservices.breachcount.BreachCountRequest2
import com.zenrivio.dws.impl.ids.cloudservices.breachcount.BreachCountResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface BreachDetailOnetimeApi {
    @POST("/breach/v1/BreachCount")
    fun getTotalBreaches(
        @Body breachCountRequest2: BreachCountRequest2,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String
    ): Call<BreachCountResponse>
}
