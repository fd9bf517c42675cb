package com.lanrinor.sdk.error

import com.lanrinor.sdk.client.ClientCall
import java.io.IOException

/** An error answer of the API; status is the HTTP code. */
class PolarbearApiError(message: String?, val status: Int) : IOException(message), ApiError {
    override var duringClientCall: ClientCall? = null
}
