package com.lanrinor.sdk.auth

/**
 * Holds the API token.
 */
interface Credential {
    fun get(): String

    fun set(value: String)

    fun clear()
}
