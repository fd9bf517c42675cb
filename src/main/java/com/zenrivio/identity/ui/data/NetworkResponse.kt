/*
 * The private constructor forces callers through the three factories, and each factory fixes the
 * status and decides which fields it sets.
 */
package com.zenrivio.identity.ui.data

/**
 * A generic class that holds a value with its loading state.
 */
class NetworkResponse<T> private constructor(
    val status: NetworkStatus,
    val data: T?,
    val message: String?
) {
    companion object {
        // Factory class
        fun <T> success(data: T): NetworkResponse<T> {
            return NetworkResponse(NetworkStatus.SUCCESS, data, null)
        }

        /**
         * error keeps both the message and any data passed in, so data is not guaranteed to be
         * null on failure.
         */
        fun <T> error(msg: String?, data: T?): NetworkResponse<T> {
            return NetworkResponse(NetworkStatus.ERROR, data, msg)
        }

        fun <T> loading(data: T?): NetworkResponse<T> {
            return NetworkResponse(NetworkStatus.IN_PROGRESS, data, null)
        }
    }

    enum class NetworkStatus {
        IN_PROGRESS,
        SUCCESS,
        ERROR
    }

}
