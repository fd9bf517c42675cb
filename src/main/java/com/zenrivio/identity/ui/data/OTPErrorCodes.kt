/*
 * Maps named OTP and request failures to string codes, so a server code can be matched against
 * errorCode.
 */
package com.zenrivio.identity.ui.data

enum class OTPErrorCodes(var errorCode : String) {
     OTP_INVALID_REQUEST_CODE("40069"),
     OTP_COOL_DOWN_PERIOD_CODE("40070"),
     OTP_TRANSACTION_KEY_CODE("40071"),
     OTP_ALREADY_USED_CODE("40072"),
     OTP_OVER_USER_CODE("40073"),
     OTP_INVALID_CODE("40074"),
     OTP_NO_INTERNET("-1"),
     API_FAILURE("400")
}
