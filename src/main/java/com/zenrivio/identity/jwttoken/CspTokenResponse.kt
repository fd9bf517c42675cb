/*
 * The token service's answer: the access token, its type and expiresIn.
 */
package com.zenrivio.identity.jwttoken

data class CspTokenResponse(val accessToken: String, val tokenType: String?, val expiresIn: Int)
