/*
 * A token answer: the token, which may be null, and its expiresIn.
 */
package com.zenrivio.identity.data.model.response

data class TokenResponse(val token: String?, val expiresIn: Int)
