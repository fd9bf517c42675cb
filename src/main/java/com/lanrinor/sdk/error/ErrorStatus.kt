package com.lanrinor.sdk.error

/**
 * The HTTP statuses of the API.
 */
enum class ErrorStatus(val code: Int) {
    INVALID(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    RATE_LIMITED(429),
    SERVER_ERROR(500),
    BRIDGE_SERVER_UNAVAILABLE(502),
    UNAVAILABLE(503),
    GENERIC(-1),
    UNEXPECTED(0);

    companion object {
        /** Other 4xx and 5xx codes are GENERIC; anything else is UNEXPECTED. */
        @JvmStatic
        fun from(code: Int): ErrorStatus =
            values().firstOrNull { it.code == code }
                ?: if (code in 400..599) GENERIC else UNEXPECTED
    }
}
