package com.zenrivio.sdk.dws

/**
 * Base of the services that a DWSManager hands out.
 */
interface DWSService {

    /**
     * Every request listener is told of a failed call here: the HTTP status (or -1 when no
     * answer came) and a message.
     */
    interface BaseListener {
        fun onFailure(errorCode: Int, errorMessage: String)
    }
}
