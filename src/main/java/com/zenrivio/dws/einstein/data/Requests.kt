package com.zenrivio.dws.einstein.data

/**
 * A new item to monitor; where the type needs its owner's proof (phone), the code sent for
 * transactionKey comes with it.
 */
data class AddAssetRequest(
    val assetType: String,
    val value: String,
    val name: String? = null,
    val label: String? = null,
    val countryCode: String? = null,
    val expiryDate: String? = null,
    val transactionKey: String? = null,
    val otpCode: String? = null
)

/** Changes an item's value or turns its monitoring on or off. */
data class UpdateAssetRequest(val id: String, val value: String? = null, val monitored: Boolean? = null)

/** A one-time scan: how many breaches hold this value. */
data class BreachCountRequest(val value: String, val assetType: String)

/** Private breach details, unlocked by the code sent for transactionKey. */
data class BreachDetailRequest(
    val breachRefId: String,
    val assetPublicId: String,
    val locale: String,
    val transactionKey: String,
    val otpAccessToken: String
)

/** Asks for the code that unlocks private breach details. */
data class PrivateBreachOTPRequest(val breachRefId: String, val assetPublicId: String, val locale: String)

/** Marks a breach of an item as not acted on, shown or acted on (BreachStatus). */
data class RemediationRequest(val breachRefId: String, val assetPublicId: String, val status: Int)

data class ResendOTPRequest(val transactionKey: String)

data class OTPExpiry(val expiryInMinutes: Int, val regenAfterSeconds: Int)

data class OTPResendProperty(val verifyAttemptsRemaining: Int, val resendRemaining: Int, val resendAfterSeconds: Int)

data class RequestOTPResponse(
    val transactionKey: String,
    val otpExpiry: OTPExpiry?,
    val otpResendProperty: OTPResendProperty?
)

data class ResendOTPResponse(
    val transactionKey: String,
    val otpExpiry: OTPExpiry?,
    val otpResendProperty: OTPResendProperty?
)

enum class BreachStatus {
    NOT_ACTED,
    SHOWN,
    ACTED
}
