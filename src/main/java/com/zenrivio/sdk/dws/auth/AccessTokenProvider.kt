/*
 * Exposes the current access token and fetches a refreshed one.
 */
package com.zenrivio.sdk.dws.auth

interface AccessTokenProvider {
    val accessToken: String
    fun refreshToken(): String
}
