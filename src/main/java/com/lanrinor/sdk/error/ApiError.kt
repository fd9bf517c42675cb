package com.lanrinor.sdk.error

import com.lanrinor.sdk.client.ClientCall

/**
 * An API failure; duringClientCall tells which client call met it.
 */
interface ApiError {
    var duringClientCall: ClientCall?
}
