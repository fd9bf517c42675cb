/*
 * Declares one Retrofit POST that sends client credentials with caller-supplied headers and
 * returns an unexecuted token Call.
 */
package com.zenrivio.identity.jwttoken

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface CspAuthTokenService {
    @POST("/auth/token")
    fun getToken(@HeaderMap headers: Map<String, String>, @Body clientCredentials: ClientCredentials):
            Call<CspTokenResponse>
}
