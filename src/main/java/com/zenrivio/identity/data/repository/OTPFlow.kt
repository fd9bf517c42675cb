package com.zenrivio.identity.data.repository

/** Why a one-time code is asked for; value is the flow's name for the OTP service. */
enum class OTPFlow(val value: String) {
    ADD_ASSET("add_asset"),
    SHOW_PII("show_pii")
}
