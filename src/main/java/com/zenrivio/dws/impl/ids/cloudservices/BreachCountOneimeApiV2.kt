/*
 * Retrofit endpoint that posts a breach-count request to the v2 BreachCount path, sending an
 * Authorization header with the trace and client-context headers; the returned Call runs only when
 * executed or enqueued.
 */
package com.zenrivio.dws.impl.ids.cloudservices

import com.zenrivio.dws.impl.ids.cloudservices.breachcount.BreachCountRequest2
import com.zenrivio.dws.impl.ids.cloudservices.breachcount.BreachCountResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface BreachCountOneimeApiV2 {
    @POST("/breach/v2/BreachCount")
    fun getTotalBreachesV2(
        @Body breachCountRequest2: BreachCountRequest2,
        @Header("Authorization") authorization: String,
        @Header("traceid") traceId: String,
        @Header("client_context") clientContext: String
    ): Call<BreachCountResponse>
}
