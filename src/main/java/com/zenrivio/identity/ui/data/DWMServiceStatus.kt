package com.zenrivio.identity.ui.data

/** State of an identity service call: not started (IDEAL), running, done or failed. */
enum class DWMServiceStatus {
    IDEAL,
    IN_PROGRESS,
    SUCCESS,
    FAILURE
}
