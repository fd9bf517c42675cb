/*
 * Drives a screen where the user types a six-digit one-time code sent to an email address, then
 * either registers that email as a monitored asset or unlocks breach password details, depending
 * on the OTPType in its arguments. Launcher.show packs the email, transaction id, type, breach
 * reference and asset public id into the arguments, and onViewCreated reads them back before
 * building the text and wiring clicks and LiveData observers. The verify button sends the code
 * through requestOtpForType to AssetViewModel or BreachViewModel2, and the matching observer logs
 * the outcome and shows either an inline invalid-code message or the OTP error activity.
 * Successful request and resend results replace transactionId and restart a 30-second countdown
 * that keeps resend disabled.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenrivio.activities.identity.additionalelements.AdditionalElementsViewModel
import com.zenrivio.activities.identity.additionalelements.AssetOtpDelegate
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.BreachResponse
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.OTPErrorCodes
import com.zenrivio.identity.ui.util.ViewVisibilityHelper
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.identity.utils.storage.OtpRulesStorage
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.quavevex.suite.databinding.EmailOtpBinding
import dagger.android.support.AndroidSupportInjection
import java.util.Date
import javax.inject.Inject

/**
 * Hosts the OTP entry form and reports success, email change or enrollment choice back to the
 * hosting activity through VerificationListener, if that activity implements it.
 */
class EmailOTPVerificationFragmentWithEinstein : BaseIdentityFragment() {

    /**
     * getTag returns the class name, which is also used as the log tag and as the tag for the
     * enrollment dialog.
     */
    companion object Launcher {
        private val logTag = EmailOTPVerificationFragmentWithEinstein::class.java.name
        fun getTag(): String {
            return logTag
        }
        /**
         * Replaces whatever fragment sits in containerViewId with a fresh instance. The argument
         * keys written here must match the ones read in onViewCreated exactly, including the
         * capital K in "Key_asset_publicid", or the fragment falls back to empty strings.
         */
        fun show(
            containerViewId: Int,
            fragmentManager: FragmentManager,
            email: String,
            transactionId: String,
            otpType: OTPType,
            breachRefId: String,
            assetPubicId: String
        ) {
            fragmentManager.beginTransaction().replace(containerViewId, EmailOTPVerificationFragmentWithEinstein().apply {
                arguments = Bundle().apply {
                    putString("key_email", email)
                    putString("key_transactionId", transactionId)
                    putSerializable("otp_type", otpType)
                    putString("breach_ref_id",breachRefId)
                    putString("Key_asset_publicid",assetPubicId)
                }
            }).commit()
        }
    }

    /**
     * Implemented by the host activity; onAttach picks it up only when the context implements it,
     * so without it every callback below is silently skipped.
     */
    interface VerificationListener {
        fun onVerificationSucceeded()
        fun onEmailChangeRequested(emailNoLongerValid: Boolean)
        fun onEnrollmentAccepted()
    }

    /**
     * Chooses the description text, the cancel behaviour, the request and resend calls, and which
     * view model verifies the code.
     */
    enum class OTPType {
        EMAIL_VERIFICATION,
        PHONE_VERIFICATION,
        BREACH_PWD_VERIFICATION
    }

    /**
     * Injected in onCreate, so none of the lazy view models below may be touched before onCreate
     * has run.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Lazy and scoped to this fragment; requestOtp, requestPiiOtp and requestBreachOtp go through
     * it, and its resendOtpResult and requestOtpResult LiveData are observed in onViewCreated.
     */
    private val otpViewModel: OTPViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(OTPViewModel::class.java)
    }

    private val assetViewModel: AssetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AssetViewModel::class.java)
    }

    /**
     * Used only for the breach password flow: verifyBreachOtp sends the code and
     * breachDetailResult delivers the answer.
     */
    val breachViewModel: BreachViewModel2 by lazy {
        ViewModelProvider(this, viewModelFactory).get(BreachViewModel2::class.java)
    }

    /**
     * Injection has to happen here so viewModelFactory is set before onViewCreated triggers the
     * lazy view models.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }
    private lateinit var binding:EmailOtpBinding

    /**
     * Filled from the arguments in onViewCreated; otpCode holds the last code the user submitted
     * and is reused in the verify logs.
     */
    private var email = ""
    private var otpCode = ""
    /**
     * Shared between calls: request and resend handlers overwrite it, and addAsset and
     * verifyBreachOtp send it back to the server.
     */
    private var transactionId = ""
    private var otpType = OTPType.EMAIL_VERIFICATION
    private var breachRefId = ""
    private var assetPublicId = ""

    /**
     * Both delegates need an attached activity, so they must first be touched no earlier than
     * onViewCreated; dwAssetDelegate wraps assetViewModel for the email verify result and
     * dwAssetOtpDelegate wraps otpViewModel for request results and logging.
     */
    private val dwAssetDelegate by lazy { AdditionalElementsViewModel(requireActivity(), assetViewModel) }
    private val dwDataMapper by lazy { DataMapper() }
    private val dwAssetOtpDelegate by lazy { AssetOtpDelegate(requireActivity(), otpViewModel) }

    /**
     * timerActive becomes true on the first tick and false on finish; startCountdown and onDestroy
     * only cancel resendTimer while it is true.
     */
    private var timerActive: Boolean = false
    private var resendTimer: CountDownTimer? = null

    /**
     * Initialised in onViewCreated; it limits verify attempts per email and records when an email
     * is verified.
     */
    private lateinit var otpRulesStorage: OtpRulesStorage
    private var noticeDialog: EnrollProgressDialog? = null
    /**
     * 30 000 ms total with 1 000 ms ticks, so the countdown label updates once a second from 00:30
     * down.
     */
    private val timerTotalTime: Long = (30 * 1000).toLong()
    private val timerInterval: Long = 1000

    /**
     * Exact code length: the verify button only enables, and a submit only proceeds, when the
     * field holds exactly 6 characters.
     */
    private val otpLimit = 6

    private var listener: VerificationListener? = null

    // time of the last OTP request
    private var lastOtpRequestTime: Long = 0L

    /**
     * Takes the listener from the hosting context; a host that does not implement
     * VerificationListener leaves it null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is VerificationListener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        binding=EmailOtpBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    /**
     * Fragment view is loaded, initialize the Fragment with the data
     * to show and set the onclick listeners
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops setup when the fragment is no longer attached to an activity with an application,
        // leaving every listener and observer unset.
        if (activity?.application == null) {
            return
        }
        otpRulesStorage = OtpRulesStorage(requireContext())
        noticeDialog = EnrollProgressDialog(context)

        // Missing string arguments become empty strings; a missing type defaults to
        // EMAIL_VERIFICATION.
        email = arguments?.getString("key_email") ?: ""
        transactionId = arguments?.getString("key_transactionId") ?: ""
        otpType = (arguments?.getSerializable("otp_type") ?: OTPType.EMAIL_VERIFICATION) as OTPType
        // The safe casts yield empty strings when the keys are missing or hold something other
        // than a String.
        breachRefId = arguments?.get("breach_ref_id") as? String ?: ""
        assetPublicId = arguments?.get("Key_asset_publicid") as? String ?: ""

        // get view data according to the OTPType
        requireView().findViewById<VZWTextView>(R.id.desc)!!
            .setText(Html.fromHtml(buildDescription(email)))

        // For BREACH_PWD_VERIFICATION buildDescription has already hidden this view, so the text
        // set here is only seen in the other flows.
        requireView().findViewById<VZWTextView>(R.id.desc1)!!
            .setText(getString(R.string.dw_email_verification_desc1))

        // initialize observers and click listeners
        observeVerifyOtpResult()
        setupOtpTextWatcher()
        setupResendClick()
        setupVerifyClick()
        observeResendOtpResult()
        observeRequestOtpResult()
        observeRequestOrResendOtp()
        setupChangeEmailClick()
        observeBreachDetailResult()

        // the OTP was just sent, remember when
        lastOtpRequestTime = System.currentTimeMillis()

        // start the 30-second countdown
        startCountdown()
    }

    /**
     * Passes false, which the host receives as emailNoLongerValid.
     */
    private fun setupChangeEmailClick() {
        requireView().findViewById<VZWTextView>(R.id.change_email)!!.setOnClickListener {
            listener?.onEmailChangeRequested(false)
        }
    }

    /**
     * On success the returned transactionId replaces the current one and the countdown restarts;
     * an over-use error code disables the form in place, while any other error opens the OTP error
     * activity.
     */
    private fun observeRequestOrResendOtp() {
        dwAssetOtpDelegate.observeRequestOtp(
            viewLifecycleOwner,
            { data ->
                hideProgress()
                startCountdown()
                transactionId = data.transactionId
                Logger.log(logTag, "resend otp success")
            },
            { error ->
                hideProgress()
                if (error == OTPErrorCodes.OTP_OVER_USER_CODE.errorCode) {
                    showMaxAttemptsError()
                } else {
                    showOtpErrorScreen(error)
                }
                Logger.log(logTag, "resend otp failed $error")
            },
            AssetType.EMAIL,
            false
        )
    }

    /**
     * resendOtpResult and requestOtpResult arrive as Bundles and are unpacked by the matching
     * handle method.
     */
    private fun observeResendOtpResult() {
        otpViewModel.resendOtpResult.observe(viewLifecycleOwner) {
            handleResendOtpResponse(it)
        }
    }

    private fun observeRequestOtpResult() {
        otpViewModel.requestOtpResult.observe(viewLifecycleOwner) {
            handleRequestOtpResponse(it)
        }
    }

    /**
     * Checks connectivity at click time; when offline no request is made and only the no-internet
     * dialog appears.
     */
    private fun setupResendClick() {
        requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(context)) {
                onResendClicked()
            } else {
                showNoInternetDialog()
            }
        }
    }

    /**
     * Called only from the verify click, after otpCode has been set and the progress dialog shown.
     */
    private fun requestOtpForType() {
        when (otpType) {
            OTPType.EMAIL_VERIFICATION -> {
                // For email verification the code and transactionId go to addAsset; the answer
                // comes back through dwAssetDelegate's verify observer.
                assetViewModel.addAsset(
                    AssetType.EMAIL, email, email,
                    null, null, null,
                    transactionId, otpCode
                )

            }

            OTPType.PHONE_VERIFICATION -> {
            }

            // The progress dialog is hidden before the breach request, the code is stored in
            // IdentityStorage, and the result arrives through observeBreachDetailResult.
            OTPType.BREACH_PWD_VERIFICATION -> {
                hideProgress()
                IdentityStorage.
                getInstance(this.context).setOtpCode(otpCode)
                submitBreachPasswordVerification()
            }
        }
    }

    /**
     * Wires success and error handlers for the email-asset verify that requestOtpForType starts
     * through addAsset.
     */
    private fun observeVerifyOtpResult() {
        dwAssetDelegate.observeVerifyOtp(
            viewLifecycleOwner,
            successHandler = { data ->
                Logger.log(logTag, "verify otp successful")
                hideProgress()

                dwAssetDelegate.trackVerification(
                    asset = AssetType.EMAIL.value,
                    cardGroup = "monitor_new_email",
                    cardId = "Identity-Add_Email_Pop_up",
                    assetId = data.assetId,
                    status = data.attributes.status ?: "enabled",
                    email = email
                )

                dwAssetOtpDelegate.logVerify(
                    emailId = email,
                    code = otpCode,
                    error = "",
                    transactionId = transactionId,
                    operation = "otp_verify",
                    cardGroup = "monitor_new_email",
                    assetType = AssetType.EMAIL.value,
                    breachName = data.assetId
                )

                dwAssetOtpDelegate.logResult(
                    emailId = email,
                    cardGroup = "monitor_new_email",
                    result = "success",
                    error = ""
                )

                otpRulesStorage.markVerified(email)
                listener?.onVerificationSucceeded()
            },
            errorHandler = { error ->
                dwAssetDelegate.trackFailure(
                    asset = AssetType.EMAIL.value,
                    cardGroup = "monitor_new_email",
                    cardId = "Identity-Add_Email_Pop_up",
                    errorCode = error,
                    email = email
                )

                dwAssetOtpDelegate.logVerify(
                    emailId = email,
                    code = otpCode,
                    error = error,
                    transactionId = transactionId,
                    operation = "otp_verify",
                    cardGroup = "monitor_new_email",
                    assetType = AssetType.EMAIL.value,
                    breachName = assetPublicId
                )

                dwAssetOtpDelegate.logResult(
                    emailId = email,
                    cardGroup = "monitor_new_email",
                    result = "failure",
                    error = error
                )

                if (error == "400") {
                    // A "400" keeps the user on this screen with the field marked red; any other
                    // error leaves for the error activity.
                    showInvalidCodeError()
                } else {
                    showOtpErrorScreen(error)
                }
                Logger.log(logTag, "verify otp failed $error")
            }
        )
    }

    /**
     * With lastOtpRequestTime set at view creation, a click 5 minutes later takes
     * requestInitialOtp, while a click 25 minutes later takes resendOtp.
     */
    private fun onResendClicked() {
        if (isResendAllowed()) {
            // 20+ mins passed since last OTP - send a new OTP
            resendOtp()
        } else {
            // less than 20 mins since last OTP - request again within the current transaction
            requestInitialOtp()
        }
    }

    /**
     * Example: a first send at 0 ms and a click at 1 200 000 ms gives a difference of exactly 20
     * minutes, so the result is true.
     */
    private fun isResendAllowed(): Boolean {
        val currentTime = System.currentTimeMillis()
        val timeSinceLastOtp = currentTime - lastOtpRequestTime
        return timeSinceLastOtp >= 20 * 60 * 1000L  // 20 minutes
    }

    /**
     * Only the EMAIL_VERIFICATION branch moves lastOtpRequestTime forward; the breach branch calls
     * requestBreachOtp with the breach reference and asset public id and leaves the time as it
     * was.
     */
    private fun resendOtp() {
        when (otpType) {
            OTPType.EMAIL_VERIFICATION -> {
                // update lastOtpRequestTime when a new OTP is actually sent
                lastOtpRequestTime = System.currentTimeMillis()
                // Reuses the current transactionId; the result is handled by whichever observer
                // receives requestOtp's outcome.
                otpViewModel.requestOtp(
                    AssetType.EMAIL,
                    email,
                    null,
                    transactionId
                )
            }
            OTPType.PHONE_VERIFICATION -> {
                // TODO handle phone number verification
            }
            OTPType.BREACH_PWD_VERIFICATION -> {
                otpViewModel.requestBreachOtp(
                    breachRefId = breachRefId,
                    assetType = AssetType.EMAIL,
                    email = email,
                    assetPublicId = assetPublicId
                )
            }
        }
    }

    /**
     * Runs inside the 20-minute window; the email flow repeats the same request as resendOtp
     * without touching lastOtpRequestTime.
     */
    private fun requestInitialOtp() {
        when (otpType) {
            OTPType.EMAIL_VERIFICATION -> {
                otpViewModel.requestOtp(
                    AssetType.EMAIL,
                    email,
                    null,
                    transactionId
                )
            }
            OTPType.PHONE_VERIFICATION -> {
                // TODO handle phone number verification
            }
            // The breach flow asks for a PII code with the "show_pii" redirect context instead of
            // a breach OTP.
            OTPType.BREACH_PWD_VERIFICATION -> {
                otpViewModel.requestPiiOtp(
                    AssetType.EMAIL,
                    email,
                    redirectContext = "show_pii",
                    transactionId = transactionId
                )
            }
        }
    }

    /**
     * Returns an HTML string for the desc view and also configures the screen: both supported
     * types hide the change-email row, but their cancel buttons behave differently.
     */
    private fun buildDescription(email: String): String {
        var desc = ""
        when (otpType) {
            OTPType.EMAIL_VERIFICATION -> {
                requireView().findViewById<RelativeLayout>(R.id.change_email_container)!!
                    .visibility = View.GONE
                // In email verification, cancel opens the enrollment dialog instead of leaving the
                // screen.
                requireView().findViewById<VZWTextView>(R.id.cancel)!!.setOnClickListener {
                    showEnrollDialog()
                }
                // The email is substituted into the format resource by getString; the outer
                // String.format receives the finished text with no further arguments.
                desc = String.format(getString(R.string.dw_email_verification_desc, email))
            }

            OTPType.BREACH_PWD_VERIFICATION -> {
                requireView().findViewById<RelativeLayout>(R.id.change_email_container)!!
                    .visibility = View.GONE
                requireView().findViewById<VZWTextView>(R.id.desc1)!!.visibility = View.GONE
                // In the breach flow, cancel simply finishes the hosting activity.
                requireView().findViewById<VZWTextView>(R.id.cancel)!!.setOnClickListener {
                    activity?.finish()
                }
                desc = String.format(getString(R.string.dw_pii_verification_desc, email))
            }

            OTPType.PHONE_VERIFICATION -> {
                //TODO - setup phone number verification ui
            }
        }
        return desc
    }

    /**
     * Checks happen in order: network first, then the per-email attempt limit from
     * otpRulesStorage, then the code length, so an over-limit user reaches the error screen
     * without the code being read.
     */
    private fun setupVerifyClick() {
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (!otpRulesStorage.isWithinLimit(email)) {
                    showOtpErrorScreen("OTP_VERIFY_OVERUSE")
                    return@setOnClickListener
                }
                val otpEditText = requireView().findViewById<EditText>(R.id.number_et)!!
                // Example: "12345" shows the empty-code error, while "123456" is stored in
                // otpCode, logged as a request and sent for verification.
                if (otpEditText.text.toString().isNotEmpty() && otpEditText.text.length == otpLimit) {
                    otpCode = otpEditText.text.toString()
                    showProgress(getString(R.string.dw_request_otp))
                    dwAssetOtpDelegate.logRequest(email, "monitor_new_email")
                    requestOtpForType()
                } else {
                    showEmptyCodeError()
                }
            } else {
                showNoInternetDialog()
            }
        }
    }

    /**
     * Keeps the verify button enabled only while the field holds exactly otpLimit characters; this
     * also re-enables it after showInvalidCodeError disables it, as soon as the user edits the
     * code.
     */
    private fun setupOtpTextWatcher() {
        requireView().findViewById<EditText>(R.id.number_et)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.isEnabled =
                    (requireView().findViewById<EditText>(R.id.number_et)!!
                        .text.toString().isNotEmpty() &&
                            requireView().findViewById<EditText>(R.id.number_et)!!
                                .text.length == otpLimit)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Uses DataMapper to classify the Bundle; a Bundle that is neither success nor error is
     * ignored, leaving any progress dialog in place.
     */
    private fun handleRequestOtpResponse(bundle: Bundle) {
        if (dwDataMapper.isSuccess(bundle)) {
            hideProgress()
            Logger.log(logTag, "request otp successful")
            // The new transactionId is stored before logging so the success log carries the id
            // that later verify calls will send.
            transactionId = bundle.getString("transaction_id").toString()
            startCountdown()

            dwAssetOtpDelegate.logRequestOtp(
                emailId = email,
                resultValue = "",
                errorCode = "",
                transactionId = transactionId,
                source = "Identity-Verification_Page",
                assetName = "plain password"
            )

        } else if (dwDataMapper.isError(bundle)) {
            hideProgress()
            // The error text from "error_msg" is both logged and compared against the over-use
            // code to choose the in-place error state or the error activity.
            val error = bundle.getString("error_msg").toString()
            Logger.log(logTag, "request otp failed $error")

            dwAssetOtpDelegate.logRequestOtp(
                emailId = email,
                resultValue = "",
                errorCode = error,
                transactionId = "",
                source = "Identity-Verification_Page",
                assetName = "plain password"
            )

            if (error == OTPErrorCodes.OTP_OVER_USER_CODE.errorCode) {
                showMaxAttemptsError()
            } else {
                showOtpErrorScreen(error)
            }
        }
    }

    /**
     * Same flow as handleRequestOtpResponse, except a missing "transaction_id" yields an empty
     * string here and no log line is written on error.
     */
    private fun handleResendOtpResponse(bundle: Bundle) {
        if (dwDataMapper.isSuccess(bundle)) {
            hideProgress()
            Logger.log(logTag, "resend otp success")
            transactionId = bundle.getString("transaction_id", "")
            startCountdown()

            dwAssetOtpDelegate.logRequestOtp(
                emailId = email,
                resultValue = "",
                errorCode = "",
                transactionId = transactionId,
                source = "Identity-Verification_Page",
                assetName = "plain password"
            )

        } else if (dwDataMapper.isError(bundle)) {
            hideProgress()
            val error = bundle.getString("error_msg").toString()

            dwAssetOtpDelegate.logRequestOtp(
                emailId = email,
                resultValue = "",
                errorCode = error,
                transactionId = "",
                source = "Identity-Verification_Page",
                assetName = "plain password"
            )

            if (error == OTPErrorCodes.OTP_OVER_USER_CODE.errorCode) {
                showMaxAttemptsError()
            } else {
                showOtpErrorScreen(error)
            }
        }
    }

    /**
     * Marks the field red, shows the invalid-code text and disables verify until the text watcher
     * sees a new six-character code.
     */
    private fun showInvalidCodeError() {
        hideProgress()
        requireView().findViewById<EditText>(R.id.number_et)!!
            .background = resources.getDrawable(R.drawable.search_box_red_background)
        requireView().findViewById<VZWTextView>(R.id.number_error_msg)!!
            .text = getString(R.string.dw_email_verification_invalid_code)
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.isEnabled = false
        ViewVisibilityHelper.setVisible(true,
            requireView().findViewById(R.id.number_error_msg))
    }

    /**
     * Unlike showInvalidCodeError, this leaves the verify button enabled and does not hide the
     * progress dialog.
     */
    private fun showEmptyCodeError() {
        requireView().findViewById<EditText>(R.id.number_et)!!
            .background = resources.getDrawable(R.drawable.search_box_red_background)
        requireView().findViewById<VZWTextView>(R.id.number_error_msg)!!
            .text = getString(R.string.otp_please_enter_code)
        ViewVisibilityHelper.setVisible(true,
            requireView().findViewById(R.id.number_error_msg))
    }

    /**
     * Disables the form in place instead of opening the error activity, so the user stays on this
     * screen.
     */
    private fun showMaxAttemptsError() {
        showOtpErrorState()
    }

    /**
     * Shows the wait label and replaces any running timer, so two timers never update the same
     * views after a resend.
     */
    private fun startCountdown() {
        val remainingTime = Date()
        remainingTime.time = this.timerTotalTime

        ViewVisibilityHelper.setVisible(true,requireView().findViewById(R.id.codeWaitTime))

        if (this.timerActive) {
            this.resendTimer?.cancel()
        }

        // Each tick disables the resend link and greys its text; onFinish re-enables it and turns
        // it black.
        this.resendTimer = object : CountDownTimer(this.timerTotalTime, this.timerInterval) {
            override fun onTick(millisUntilFinished: Long) {
                timerActive = true
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.isEnabled = false
                context?.let { requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setTextColor(it.resources.getColor(R.color.text_disable_color)) }
                remainingTime.time = millisUntilFinished
                // Example: 25 000 ms left gives 0 minutes and 25 seconds, shown as "00:25".
                val minutesRemaining = millisUntilFinished / 60000
                val secondsRemaining = millisUntilFinished / 1000 % 60
                val timeStr = String.format("%02d:%02d", minutesRemaining, secondsRemaining)
                val styledString = SpannableStringBuilder()
                    .append(getString(R.string.dw_email_verification_time))
                // Kotlin evaluates styledString.length before the append in the next argument, so
                // each span starts where the old text ended and covers only the newly appended
                // part; a 10-character prefix plus "00:25" makes the first span 10 to 15.
                styledString.setSpan(StyleSpan(Typeface.BOLD), styledString.length, styledString.append(timeStr).length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                styledString.setSpan(StyleSpan(Typeface.BOLD), styledString.length,
                    styledString.append(getString(R.string.dw_email_verification_time_counter)).length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.text = styledString
            }

            // Replaces the countdown with the retry text once the 30 seconds are up.
            override fun onFinish() {
                timerActive = false
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.isEnabled = true
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setTextColor(context?.resources?.getColor(R.color.black) ?: Color.BLACK)
                requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.text = getString(R.string.dw_email_verification_time_retry)
            }
        }.start()
    }

    /**
     * Shows the try-again text and divider, hides the resend row, and disables both the code field
     * and the verify button; nothing in this class undoes it.
     */
    private fun showOtpErrorState() {
        requireView().findViewById<VZWTextView>(R.id.otpErrorTryAgain)!!.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.errorDivider)!!.visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.resendOtp_container)!!.visibility = View.GONE

        requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.text =
            getString(R.string.dw_email_verification_error_text)

        requireView().findViewById<EditText>(R.id.number_et)!!.isEnabled = false
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.isEnabled = false
    }

    /**
     * The primary button logs a decline for this email and then calls onEnrollmentAccepted on the
     * host; the secondary button does nothing here.
     */
    private fun showEnrollDialog() {
        val data = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_cancel)
        )

        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                dwAssetOtpDelegate.logDecline(email, "monitor_new_email")
                listener?.onEnrollmentAccepted()
            }

            override fun onSecondaryButtonClick() {}
        }).show(childFragmentManager, logTag)
    }

    /**
     * Cancels the countdown so its callbacks stop touching the fragment's views after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.resendTimer != null && this.timerActive) {
            this.resendTimer!!.cancel()
        }
    }

    /**
     * Opens the OTP error activity with the code as the "otp_error_code" extra; SINGLE_TOP reuses
     * that activity if it is already on top.
     */
    private fun showOtpErrorScreen(errorCode: String) {
        hideProgress()
        val errorIntent = QuaveVexIntents.IDENTITY_OTP_ERROR_ACTIVITY.getIntentObj(activity)
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errorIntent.putExtra("otp_error_code", errorCode)
        Logger.log(logTag, "Failure in otp validation, show error screen")

        // For the over-use code the hosting activity is finished first, so backing out of the
        // error screen does not return here.
        if (errorCode == OTPErrorCodes.OTP_OVER_USER_CODE.errorCode) {
            requireActivity().finish()
        }

        startActivity(errorIntent)
    }

    /**
     * Dismissing the dialog through its button only writes a log line; no retry is started.
     */
    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) { logNoInternetConnection() }
            .show(childFragmentManager, "Show no internet dialog")
    }

    private fun logNoInternetConnection() {
        Logger.log(logTag, "No internet connection")
    }

    /**
     * Sends the breach reference, asset public id, code and current transactionId; the answer
     * arrives through breachDetailResult.
     */
    private fun submitBreachPasswordVerification() {
        breachViewModel.verifyBreachOtp(
            breachRefId = breachRefId,
            assetPublicId = assetPublicId,
            assetType = AssetType.EMAIL,
            email = email,
            code = otpCode,
            transactionId = transactionId
        )
    }

    /**
     * On success it parses the breach response, logs the first breach's site name, stores the
     * verified flag and raw response, and finishes the activity; on error it mirrors the email
     * path using the "error_code" value.
     */
    private fun observeBreachDetailResult() {
        breachViewModel.breachDetailResult.observe(viewLifecycleOwner) { bundle ->
            if (this@EmailOTPVerificationFragmentWithEinstein.dwDataMapper.isSuccess(bundle)) {
                hideProgress()
                // An absent response becomes "{}", which Gson parses into a BreachResponse with no
                // breaches, so breachName falls back to an empty string.
                val breachDetailResponse = bundle.getString("response", "{}")
                val breachDetailData = Gson().fromJson(breachDetailResponse, BreachResponse::class.java)
                val breachName = breachDetailData.breaches?.firstOrNull()?.siteName ?: ""

                dwAssetOtpDelegate.logVerify(
                    emailId = email,
                    code = otpCode,
                    error = "",
                    transactionId = transactionId,
                    operation = "otp_verify",
                    cardGroup = "plain password",
                    assetType = AssetType.EMAIL.value,
                    breachName = breachName
                )

                dwAssetOtpDelegate.logResult(
                    emailId = email,
                    cardGroup = "plain password",
                    result = "success",
                    error = ""
                )

                // The PII-verified flag and the raw JSON under "private_breach_detail" are written
                // before finish so the next screen can read them.
                IdentityStorage.
                getInstance(activity?.applicationContext).setPiiOtpVerified(true)
                IdentityPreferences.putString(context, "private_breach_detail", breachDetailResponse)
                activity?.finish()
            } else if (this@EmailOTPVerificationFragmentWithEinstein.dwDataMapper.isError(bundle)) {
                // The code string decides the UI, while the message is only logged; a missing code
                // becomes "Unknown" and goes to the error activity.
                val errorCodeInt = bundle.getString("error_code") ?: "Unknown"
                val errorMsg = bundle.getString("error_msg")

                dwAssetOtpDelegate.logVerify(
                    emailId = email,
                    code = otpCode,
                    error = errorMsg ?: "Unknown",
                    transactionId = transactionId,
                    operation = "otp_verify",
                    cardGroup = "plain password",
                    assetType = AssetType.EMAIL.value,
                    breachName = assetPublicId
                )

                dwAssetOtpDelegate.logResult(
                    emailId = email,
                    cardGroup = "plain password",
                    result = "error",
                    error = errorMsg ?: "Unknown"
                )

                // As in the email flow, "400" keeps the user here with the invalid-code message,
                // and anything else opens the error activity.
                if (errorCodeInt == "400") {
                    showInvalidCodeError()
                } else {
                    showOtpErrorScreen(errorCodeInt)
                }
            }
        }
    }
}
