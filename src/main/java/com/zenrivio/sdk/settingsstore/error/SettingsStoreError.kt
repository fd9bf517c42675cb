package com.zenrivio.sdk.settingsstore.error

/** A failed settings store call: its status (HTTP code and message) and the server's details. */
data class SettingsStoreError(val status: Status, val details: String?) {
    data class Status(val code: Int, val message: String?)
}
