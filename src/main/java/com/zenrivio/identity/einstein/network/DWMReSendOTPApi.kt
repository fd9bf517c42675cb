/*
 * Declares one Retrofit POST that sends a ResendOTPRequest body and returns an unexecuted Call of
 * ResendOTPResponse.
 */
package com.zenrivio.identity.einstein.network

import com.zenrivio.dws.einstein.data.ResendOTPRequest
import com.zenrivio.dws.einstein.data.ResendOTPResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface DWMReSendOTPApi {
    @POST("/OTP/v1/resendotp")
    fun resendOTP(@Body request: ResendOTPRequest): Call<ResendOTPResponse>
}
