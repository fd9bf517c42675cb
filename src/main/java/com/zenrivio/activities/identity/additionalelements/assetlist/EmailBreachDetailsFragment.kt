/*
 * Shows the details of one breach found for an email asset and puts a one-time passcode check in
 * front of revealing a leaked plain-text password. The parent class supplies the binding, the
 * breach data and the breach view model. This subclass fills the layout in onBreachLoaded, and a
 * tap on the masked value asks OTPViewModel for a code; the observed result then opens a
 * verification screen or an error screen. On resume, when a pending flag is set, a breach detail
 * already saved in preferences is shown at once; otherwise a remediation request is sent with the
 * stored OTP access token and transaction key, and its observed result fills in the masked value.
 * Analytics events record each OTP generation and validation outcome.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenrivio.activities.identity.fragments.EmailOTPVerificationFragmentWithEinstein
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.BreachResponse
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.BreachType
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.zenrivio.identity.utils.storage.AssetTypeResolver
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.identity.utils.storage.StorageHelper
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * breachInfo, dwsBreachInfo, argsBundle, binding, breachViewModel and the progress and dialog
 * helpers are inherited. breachInfo supplies the email and ids used in requests, and dwsBreachInfo
 * holds the breach whose masked value is shown.
 */
class EmailBreachDetailsFragment: DWIndividualBreachDetailsFragment() {

    companion object Factory {

        private val TAG = EmailBreachDetailsFragment::class.java.simpleName

        /**
         * The breach is stored under "breach_response", the same key the remediation path later
         * writes to argsBundle. The fragment replaces whatever is in the container, and the
         * transaction is added to the back stack under TAG, so Back returns to the previous
         * screen.
         */
        fun show(containerId: Int, fragmentManager: FragmentManager, dwsBreach: BreachInfo) {
            val args = Bundle()
            args.putParcelable("breach_response", dwsBreach)

            val instance = EmailBreachDetailsFragment()
            instance.arguments = args

            fragmentManager
                .beginTransaction()
                .replace(containerId, instance)
                .addToBackStack(TAG)
                .commit()
        }

        fun getTag() = TAG
    }

    /**
     * The view model is scoped to this fragment through the parent's viewModelFactory. It is
     * created lazily on first access, which happens after the fragment is attached.
     */
    val otpViewModel by lazy { ViewModelProvider(this, viewModelFactory).get(OTPViewModel::class.java) }

    /**
     * Used only to classify result bundles as success or error; a bundle that is neither is
     * ignored by both observers.
     */
    private val dwDataMapper by lazy { DataMapper() }


    override fun showBreachedEmailAndAsset() {
        // Reads breachInfo rather than dwsBreachInfo and throws if it is null.
        binding.breachTitleView.text = breachInfo!!.email
        binding.breachHeaderView.visibility = View.GONE
        binding.passwordContainer.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against viewLifecycleOwner, so the observer is dropped with the view and
        // registered again when the view is recreated.
        observeOtpRequestResult()
    }

    override fun onBreachLoaded() {
        // The breach type decides which section appears. Plain-text password types show the
        // password section and a tappable masked value that starts the OTP request. Email PII and
        // hashed password types show the unknown-account container. Any other type leaves both
        // hidden in this block.
        val breachType = AssetTypeResolver.getBreachType(dwsBreachInfo!!)
        if (breachType == BreachType.TXT_PWD_KNOWN || breachType == BreachType.TXT_PWD_UNKNOWN) {
            binding.passwordSection.visibility = View.VISIBLE
            binding.maskedValueView.visibility = View.VISIBLE
            binding.bottomContainer.visibility = View.VISIBLE
            // Revealing the plain password requires OTP verification first
            binding.maskedValueView.setOnClickListener {
                requestOtp()
            }
        } else if (breachType == BreachType.EMAIL_PII_KNOWN || breachType == BreachType.EMAIL_PII_UNKNOWN || breachType == BreachType.HASH_PWD_KNOWN || breachType == BreachType.HASH_PWD_UNKNOWN) {
            binding.unknownAccountContainer.visibility = View.VISIBLE
            binding.unknownAccountTitle.text = getString(R.string.unknown_account_title)
        }

        val primaryText = breachViewModel.getPrimaryText(requireActivity().applicationContext, dwsBreachInfo!!)
        val secondaryText = breachViewModel.getSecondaryText(requireActivity().applicationContext, dwsBreachInfo!!)
        // flags is forced non-null, so a breach without flags throws here.
        val hasPhoneNumber = dwsBreachInfo!!.flags!!.hasPhoneNumber
        val siteName = dwsBreachInfo!!.siteName

        // Either text alone is enough to show both containers. For example, a null primary text
        // with a secondary text of "x" still shows the details and unknown-account containers, but
        // only the secondary text view.
        if (!primaryText.isNullOrEmpty()) {
            binding.detailsContainer.visibility = View.VISIBLE
            binding.unknownAccountContainer.visibility = View.VISIBLE
        } else if(!secondaryText.isNullOrEmpty()) {
            binding.detailsContainer.visibility = View.VISIBLE
            binding.unknownAccountContainer.visibility = View.VISIBLE
        }
        if (!primaryText.isNullOrEmpty()) {
            binding.primaryText.visibility = View.VISIBLE
            binding.primaryText.text = primaryText
        }

        if (!secondaryText.isNullOrEmpty()){
            binding.secondaryText.visibility = View.VISIBLE
            binding.secondaryText.text = secondaryText
        }

        if (hasPhoneNumber) {
            binding.phoneLabel.visibility = View.VISIBLE
            binding.phoneLabel.text = getString(R.string.phone_number)
        }
        // This overrides the VISIBLE set for plain-password types above. An empty site name, or
        // the literal text "unknown" or "null" in any letter case (such as "NULL"), hides the
        // bottom container.
        if (TextUtils.isEmpty(siteName) || siteName.equals("unknown", true) || (siteName.equals("null", ignoreCase = true))) {
            binding.bottomContainer.visibility = View.GONE
        } else {
            binding.bottomContainer.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // A breach detail stored after OTP verification is shown directly, otherwise it is fetched again
        if (IdentityStorage.getInstance(activity?.applicationContext).pendingFlag) {
           // The default is an empty string. Gson returns null for empty input, which is why the
           // model and its breaches are read through safe calls.
           var response = IdentityPreferences.getString(activity?.applicationContext, "private_breach_detail","")
            var responseModel = Gson().fromJson(response, BreachResponse::class.java)
            val breaches = responseModel?.breaches
            if (breaches?.get(0) != null) {
                // Only the first breach in the saved response is used.
                dwsBreachInfo = breaches?.get(0)
                argsBundle.putParcelable("breach_response", dwsBreachInfo)
                showMaskedValue()
                // The flag is cleared so that a later resume does not process the saved detail
                // again.
                IdentityStorage.getInstance(activity?.applicationContext).setPendingFlag(false)
            }
            else {
                // With no saved breach, the detail is requested again, and this needs a network
                // connection.
                if (NetworkUtils.isNetworkAvailable(requireContext())) {
                    showProgress(getString(R.string.loading_breach_details))
                    startRemediation()
                } else {
                    showNoInternetDialog()
                }
            }

        }
    }

    private fun startRemediation() {
        val otpAccessToken = IdentityStorage.getInstance(context).otpAccessToken
        val transactionKey = IdentityStorage.getInstance(context).transactionKey
        // The token and key come from IdentityStorage and are passed on unchanged. The same
        // transaction key is also reported with the validation event.
        breachViewModel.requestRemediation(breachInfo!!.refId, breachInfo!!.assetPublicId, AssetType.EMAIL, breachInfo!!.email, otpAccessToken,transactionKey)

        // onResume can run this more than once. Removing earlier observers first keeps stacked
        // observers from each handling the same result and sending duplicate events.
        breachViewModel.remediationResult.removeObservers(viewLifecycleOwner)
        breachViewModel.remediationResult.observe(viewLifecycleOwner) { bundle ->
            if (dwDataMapper.isSuccess(bundle)) {
                hideProgress()
                // The empty message marks the validation event as a success.
                reportOtpValidated(breachInfo!!.email,"","", transactionKey,"otp_verify","plain password", AssetType.EMAIL.value,breachInfo!!.assetPublicId)
                var response = bundle.getString("response")
                // The first returned breach replaces dwsBreachInfo and is written to argsBundle
                // under the key show() uses, so later reads of that bundle see the revealed
                // breach.
                val responseModel: BreachResponse = Gson().fromJson(response, BreachResponse::class.java)
                val breaches = responseModel.breaches
                dwsBreachInfo = breaches?.get(0)
                argsBundle.putParcelable("breach_response", dwsBreachInfo)
                showMaskedValue()
                IdentityStorage.getInstance(activity?.applicationContext).setPendingFlag(false)
            } else if (dwDataMapper.isError(bundle)) {
                // The error text comes from the "error" key and is reported as an empty string
                // when that key is absent.
                reportOtpValidated(breachInfo!!.email,"",bundle.getString("error") ?: "", transactionKey,"otp_verify","plain password", AssetType.EMAIL.value,breachInfo!!.assetPublicId)
                hideProgress()
            }
        }
    }

    private fun showMaskedValue() {
        binding.maskedValueView.text = dwsBreachInfo!!.maskedValue!!
        // The warning appears only for short values: "ab12" (length 4) shows it, and a
        // five-character value does not. Both the value and maskedValue are forced non-null.
        if (dwsBreachInfo!!.maskedValue!!.length <= 4) {
            binding.shortValueWarning.visibility = View.VISIBLE
        }
    }

    private fun requestOtp() {
        showProgress(getString(R.string.dw_request_otp))
        // Every breachInfo field is forced non-null, so a missing ref id, email or asset id throws
        // before any request is made.
        otpViewModel.requestBreachOtp(breachInfo?.refId!!, AssetType.EMAIL, breachInfo?.email!!, breachInfo?.assetPublicId!!)
    }

    private fun observeOtpRequestResult() {
        otpViewModel.requestOtpResult.observe(viewLifecycleOwner) { bundle ->
            if (dwDataMapper.isSuccess(bundle)) {
                hideProgress()
                // The transaction id defaults to an empty string. It is both saved to
                // IdentityStorage and passed to the verification screen.
                val transactionId = bundle.getString("transaction_id") ?: ""
                reportOtpGenerated(breachInfo?.email!!, "", "", transactionId)
                IdentityStorage.getInstance(context).transactionId = transactionId
                openOtpVerification(transactionId)
            } else if (dwDataMapper.isError(bundle)) {
                reportOtpGenerated(breachInfo?.email!!, "", bundle.getString("error_msg") ?: "", "")
                // Kotlin's toString on a null value yields the text "null", so a missing error_msg
                // reaches the error screen as that string.
                showOtpError(bundle.getString("error_msg").toString())
            }
        }
    }

    private fun openOtpVerification(transactionId: String) {
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the verification
        // activity forward instead of stacking a new one. The extras carry the asset id under two
        // keys, along with the email, transaction id, OTP type, ref id and trigger action.
        val intent: Intent = QuaveVexIntents.EMAIL_OTP_VERIFICATION_WITH_EINSTEIN_ACTIVITY.getIntentObj(activity)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra(getString(R.string.user_asset_id), breachInfo?.assetPublicId)
        intent.putExtra("key_email", breachInfo?.email)
        intent.putExtra("key_transactionId", transactionId)
        intent.putExtra("otp_type", EmailOTPVerificationFragmentWithEinstein.OTPType.BREACH_PWD_VERIFICATION)
        intent.putExtra("breach_ref_id", breachInfo?.refId)
        intent.putExtra("Key_asset_publicid", breachInfo?.assetPublicId)
        intent.putExtra(getString(R.string.pii_otp_trigger_action), getString(R.string.pii_trigger))
        Logger.log(TAG, "email is yet to be validated show otp screen")
        startActivity(intent)
    }

    private fun showOtpError(errorCode: String) {
        hideProgress()
        // SINGLE_TOP without CLEAR_TOP reuses the error activity only when it is already on top.
        val intent = QuaveVexIntents.IDENTITY_OTP_ERROR_ACTIVITY.getIntentObj(activity)
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("otp_error_code", errorCode)
        Logger.log(EmailOTPVerificationFragmentWithEinstein.getTag(), "Failure in otp validation, show error screen")
        startActivity(intent)
    }

    /**
     * The same value is sent in both hit_hash_1 and hit_hash_2. A non-empty error code sets the
     * label to failure and also goes into Event.Label.1.
     */
    private fun reportOtpGenerated(hashEmail: String, message: String, errorCode: String, transaction_id: String){
        val reportSession = ReportSessionImpl(activity)
        // Nothing is built or sent when reporting is disabled.
        if (reportSession.isEnabled) {
            val values: Report = AnalyticsHelper.createEvent(activity)
            values.putField("hit_type", "event")
            values.putField("event", "mms_otp_generated")
            values.putField("feature", "mms_authentication")
            values.putField("category", "authentication")
            values.putField("action", "mms_otp_generated")
            values.putField("trigger", "plain password")
            values.putField("engagement_interactive", "true")
            values.putField("screen", "Identity-Breach_Details")
            values.putField("hit_creation_time", StorageHelper.getHitCreationTime())
            if(errorCode.isNotEmpty()) {
                values.putField("Event.Label.1", errorCode)
                values.putField("label", "failure")
            }else {
                values.putField("label","success")
            }
            values.putField("hit_hash_1", hashEmail)
            values.putField("hit_hash_2", hashEmail)
            values.putField("Event.Label.2", "en-US")
            values.putField("Event.Label.3", message)
            values.putField("Event.Label.4", "v1")
            values.putField("hit_label_15", transaction_id)
            reportSession.send(values)
        }
    }

    /**
     * A non-empty message marks failure. The hashed id goes to hit_hash_2 only for the phone
     * category and to hit_hash_1 otherwise, so both calls here, which pass the email category with
     * an empty otpToken, fill hit_hash_1.
     */
    private fun reportOtpValidated(
        hashedID: String?,
        otpToken: String,
        message: String, transaction_id: String,
        screen: String, trigger: String, category: String?, assetId: String

    ) {
        val reportSession = ReportSessionImpl(activity)
        if (reportSession.isEnabled) {
            val values: Report = AnalyticsHelper.createEvent(activity)
            values.putField("hit_type", "event")
            values.putField("event", "mms_otp_validated")
            values.putField("feature", "mms_authentication")
            values.putField("category", "authentication")
            values.putField("action", "mms_otp_validated")
            values.putField("trigger", trigger)
            values.putField("engagement_interactive", "true")
            values.putField("screen", screen)
            values.putField("hit_creation_time", StorageHelper.getHitCreationTime())
            if(message.isNotEmpty()) {
                values.putField("Event.Label.1", message)
                values.putField("label", "failure")
            }else {
                values.putField("label","success")
            }
            if (category == AssetType.PHONE.value){
                values.putField("hit_hash_2", hashedID)
            }
            else {
                values.putField("hit_hash_1", hashedID)
            }
            values.putField("Event.Label.2", "en-US")
            values.putField("Event.Label.3", otpToken)
            values.putField("Event.Label.4", "v1")
            values.putField("Event.Label.5", category)
            values.putField("hit_label_6", assetId)
            values.putField("hit_label_15", transaction_id)
            reportSession.send(values)
        }
    }

}
