/*
 * Retry predicate for authentication; the decision rests entirely on shouldRetryRequest.
 */
package com.lanrinor.sdk.client

internal suspend fun PolarbearVpnClient.retryAuthentication(cause: Throwable): Boolean {
    return shouldRetryRequest(cause)
}
