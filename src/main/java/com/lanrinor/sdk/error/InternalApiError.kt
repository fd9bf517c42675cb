package com.lanrinor.sdk.error

import com.lanrinor.sdk.client.ClientCall
import java.io.IOException

/** An answer with a status the API does not use; status is the HTTP code. */
class InternalApiError(message: String?, val status: Int) : IOException(message), ApiError {
    override var duringClientCall: ClientCall? = null
}
