/*
 * Declares Retrofit endpoints for two enrollment calls and a token request. Each takes
 * caller-supplied headers as a map and a free-form Gson JsonObject body, and returns an unexecuted
 * Call that the caller must execute or enqueue.
 */
package com.zenrivio.identity.data.network

import com.google.gson.JsonObject
import com.zenrivio.identity.data.model.response.ApiResponse
import com.zenrivio.identity.data.network.response.EnrollResponse
import com.zenrivio.identity.data.model.response.TokenResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface APIServices {

    @POST("/PartnerService/CarrierShield.Service/CarrierShieldService.svc/CarrierShield/v2/IDTPEnrollment")
    fun enrollToCSID(@HeaderMap headers: Map<String, String>, @Body body: JsonObject): Call<EnrollResponse>

    @POST("/PartnerService/CarrierShield.Service/CarrierShieldService.svc/CarrierShield/v2/DWEnrollment")
    fun enrollToIdentityService(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Call<ApiResponse>

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path instead
     * of the host root.
     */
    @POST("TK/TokenManagerService.svc/GenerateToken")
    fun requestToken(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Call<TokenResponse>

}
