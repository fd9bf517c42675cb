/*
 * Turns the OTPViewModel's result bundles into an OtpRequest or an error message, and reports the
 * code steps, the adds and their results to IdentityAnalytics. A first request and a resend are
 * watched on separate LiveData, chosen by the resend flag. Each report builds its field map and
 * goes through the private log helper with the activity given at construction.
 */
package com.zenrivio.activities.identity.additionalelements

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.viewmodel.OTPViewModel

/** The code screens' side of the one-time codes: the answers to a code request and their reports. */
class AssetOtpDelegate(private val activity: Activity, private val otpViewModel: OTPViewModel) {

    /** A code that was sent: the transaction it belongs to. */
    class OtpRequest(val transactionId: String)

    /**
     * Decides whether a result bundle counts as success or error; a bundle that is neither is
     * ignored.
     */
    private val mapper = DataMapper()

    /**
     * Hands each answer to a code request (or, with resend, to a request again within the
     * transaction) to onSuccess with its transaction, or its error to onError.
     */
    fun observeRequestOtp(owner: LifecycleOwner, onSuccess: (OtpRequest) -> Unit, onError: (String) -> Unit,
                          assetType: AssetType, resend: Boolean) {
        /**
         * The resend flag picks which LiveData to watch, so watching both takes two calls, one
         * with each flag.
         */
        val result = if (resend) otpViewModel.resendOtpResult else otpViewModel.requestOtpResult
        result.observe(owner) { bundle: Bundle ->
            if (mapper.isSuccess(bundle)) {
                // A missing transaction id becomes an empty string.
                onSuccess(OtpRequest(bundle.getString("transaction_id") ?: ""))
            } else if (mapper.isError(bundle)) {
                // This reads the message under "error_msg", not a code; it is both reported and
                // handed on.
                val error = bundle.getString("error_msg") ?: ""
                // Only failures are reported from this observer; a success is not reported here.
                log("identity_otp_requested", mapOf("asset_type" to assetType.value, "result" to "failure",
                    "error" to error))
                // onError runs after the failure report has been sent.
                onError(error)
            }
        }
    }

    fun logRequest(emailId: String, cardGroup: String) {
        // Only the card group goes into this report.
        log("identity_otp_submitted", mapOf("card_group" to cardGroup))
    }

    fun logDecline(emailId: String, cardGroup: String) {
        log("identity_otp_declined", mapOf("card_group" to cardGroup))
    }

    fun logRequestOtp(emailId: String, resultValue: String, errorCode: String, transactionId: String, source: String,
                      assetName: String) {
        // The result comes from errorCode alone: "" gives success, and any text gives failure.
        log("identity_otp_requested", mapOf("result" to if (errorCode.isEmpty()) "success" else "failure",
            "error" to errorCode, "transaction" to transactionId, "screen" to source, "trigger" to assetName))
    }

    /** The code itself is not reported. */
    fun logVerify(emailId: String, code: String, error: String, transactionId: String, operation: String,
                  cardGroup: String, assetType: String, breachName: String) {
        // Same rule: an empty error gives success. The code itself never goes into the map.
        log("identity_otp_verified", mapOf("result" to if (error.isEmpty()) "success" else "failure",
            "error" to error, "transaction" to transactionId, "operation" to operation, "card_group" to cardGroup,
            "asset_type" to assetType, "label" to breachName))
    }

    fun logResult(emailId: String, cardGroup: String, result: String, error: String) {
        log("identity_otp_result", mapOf("card_group" to cardGroup, "result" to result, "error" to error))
    }

    /**
     * Start and cancel send the same two fields, so the event name tells them apart.
     */
    fun trackAddStart(value: String, event: String, cardGroup: String, screen: String) {
        log(event, mapOf("card_group" to cardGroup, "screen" to screen))
    }

    fun trackAddCancel(value: String, event: String, cardGroup: String, screen: String) {
        log(event, mapOf("card_group" to cardGroup, "screen" to screen))
    }

    fun trackAddComplete(value: String, event: String, cardGroup: String, screen: String) {
        log(event, mapOf("card_group" to cardGroup, "screen" to screen, "result" to "success"))
    }

    fun trackAddError(value: String, event: String, screen: String, cardGroup: String, error: String,
                      nextScreen: String) {
        // nextScreen goes into the report as given, under next_screen.
        log(event, mapOf("card_group" to cardGroup, "screen" to screen, "result" to "failure", "error" to error,
            "next_screen" to nextScreen))
    }

    fun trackAddResult(value: String, resultValue: String, error: String, transactionId: String, screen: String,
                       cardGroup: String) {
        // Fixed event name; the result again depends only on whether error is empty.
        log("identity_asset_add_result", mapOf("result" to if (error.isEmpty()) "success" else "failure",
            "error" to error, "transaction" to transactionId, "screen" to screen, "card_group" to cardGroup))
    }

    private fun log(event: String, fields: Map<String, String?>) {
        // Every report in this class reaches the tracker through this call.
        IdentityAnalytics.tracker.event(activity, event, fields)
    }
}
