/*
 * Retrofit contract that POSTs a JSON body with caller-supplied headers to the pre-EULA
 * notification endpoint and returns a deferred PreEulaResponse call.
 */
package com.zenrivio.verizon.preeula

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface ISPCAPIServices {

    @POST("/VerizonService/VZSecure.Service/VZSecureService.svc/VZSecure/CheckForPreEulaNotification")
    fun checkVerizonSubscriptionStatus(@HeaderMap headers: Map<String, String>, @Body body: JsonObject): Call<PreEulaResponse>
}
