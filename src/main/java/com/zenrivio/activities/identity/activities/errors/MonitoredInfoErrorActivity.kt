/*
 * Shows an error screen for a failed monitored-info action and lets the user back out of it. The
 * static start method packs an error code, an error type and an asset type into an intent, and
 * loadErrorContent reads those same extra keys back. The error type picks the message, the asset
 * type fills in the "ADD" message, and the code fills in the error-code line. Both the retry
 * button and the back key end the screen with RESULT_CANCELED.
 */
package com.zenrivio.activities.identity.activities.errors

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.zenrivio.dws.einstein.data.AssetType
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.quavevex.suite.databinding.ActivityErrorBinding

class MonitoredInfoErrorActivity : BaseErrorActivity() {
    companion object {

        private val TAG =
            MonitoredInfoErrorActivity::class.java.simpleName
        /**
         * The extra keys written here must match the ones read in loadErrorContent. SINGLE_TOP
         * reuses an instance that is already on top instead of stacking a second one, and
         * NO_ANIMATION suppresses the transition.
         */
        fun start(context: Context, error: String, errType: String, assetType: AssetType) {
            val intent = QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY.getIntentObj(context)
            intent.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            intent.putExtra("Error_Code", error)
            intent.putExtra("Error_Type", errType)
            // The asset type travels as a Serializable extra and is read back with
            // getSerializableExtra.
            intent.putExtra("Error_Asset_Type", assetType)
            context.startActivity(intent)
        }
    }

    private lateinit var binding: ActivityErrorBinding


    /**
     * Each constant carries its code as a string value.
     */
    enum class ErrorCodes(val value: String) {
        ALREADY_EXISTING_ASSET("409"),
        INVALID_OTP("400")

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityErrorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(getString(R.string.app_name))
        // The extra view is hidden because this screen only uses the message, code and retry
        // views.
        binding.extraView.visibility = View.GONE
        loadErrorContent()
    }

    private fun loadErrorContent() {
        val errType = intent.getStringExtra("Error_Type")
        // A missing extra is templated into the text "null". So the unknown-error branch below
        // applies only when the extra holds an empty string.
        val code = "${intent.getStringExtra("Error_Code")}"
        val type = intent.getSerializableExtra("Error_Asset_Type") as AssetType

        // Only "ADD" gets its own message. "GENERIC" and any other value, including null, show the
        // same generic text.
        when (errType) {
            "ADD" -> binding.messageView.text = String.format(getString(R.string.error_add_asset), getAssetTypeName(type))
            "GENERIC" -> binding.messageView.text = getString(R.string.monitored_info_error_msg)
            else -> binding.messageView.text = getString(R.string.monitored_info_error_msg)
        }

        binding.retryButton.text = getString(R.string.dwm_threat_found_try_again)
        // Retry does not repeat the request here. It only closes the screen with RESULT_CANCELED
        // so that the caller can decide what to do.
        binding.retryButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        if (TextUtils.isEmpty(code)) {
            binding.errorCodeView.text = getString(R.string.err_unknown)
        } else {
            binding.errorCodeView.text = String.format(getString(R.string.dwm_error_code), code)

        }


    }

    /**
     * Back reports RESULT_CANCELED and finishes, the same as the retry button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * A null or unlisted asset type maps to an empty string, so the "ADD" message is formatted
     * with nothing in the asset-name slot.
     */
    private fun getAssetTypeName(assetType: AssetType?): String {
        val assetTypeName = when (assetType) {
            AssetType.EMAIL -> getString(R.string.asset_type_email)
            AssetType.PHONE -> getString(R.string.asset_type_phone)
            AssetType.PASSPORT -> getString(R.string.asset_type_passport)
            AssetType.DRIVER_LICENSE -> getString(R.string.asset_type_driver_license)
            AssetType.BANK_ACCOUNT -> getString(R.string.asset_type_bank_account)
            AssetType.CREDIT_CARD -> getString(R.string.asset_type_credit_card)
            AssetType.SSN -> getString(R.string.asset_type_ssn)
            AssetType.DATE_OF_BIRTH -> getString(R.string.asset_type_dob)
            AssetType.HEALTH_ID ->getString(R.string.asset_type_health_id)
            else -> ""
        }
        return assetTypeName
    }
}
