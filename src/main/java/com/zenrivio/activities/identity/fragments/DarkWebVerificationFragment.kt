/*
 * Runs an email one-time-code verification screen. When the view is created it asks the view model
 * to send a code, then lets the user type a six-digit code, verify it, or resend one after a
 * 30-second countdown. Three observers handle the request, resend and verify results: they hide
 * progress, record tracking events, and then start the countdown, show an inline error or open an
 * error activity. A successful verify either marks the PII path verified and finishes the
 * activity, or updates the monitored asset's email and re-enrolls when that email is the primary
 * one. `email` and `enteredOtp` carry state from the click handlers to the observers.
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
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.model.response.ApiResponse
import com.zenrivio.identity.ui.util.ViewVisibilityHelper
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.DarkWebViewModel
import com.zenrivio.identity.ui.viewmodel.DarkWebViewModelFactory
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.sdk.dws.otp.OTPService.RequestOTPResponse
import com.zenrivio.sdk.dws.otp.OTPService.VerifyOTPResponse
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import java.util.Date
import java.util.concurrent.TimeUnit

class DarkWebVerificationFragment : BaseIdentityFragment(){
    /**
     * Created on first use and scoped to this fragment, not to the hosting activity.
     */
    private val vaultViewModel by lazy { ViewModelProvider(this).get(VaultViewModel::class.java) }
    private val identityViewModel by lazy { ViewModelProvider(this).get(IdentityViewModel::class.java) }
    val TAG: String = DarkWebVerificationFragment::class.java.name
    /**
     * Required code length: both the text watcher and the verify click compare the input length
     * against it exactly.
     */
    private val otpLength = 6
    /**
     * Copied from the arguments in onViewCreated so the observers can pass it to the tracking
     * calls.
     */
    private var email = ""
    /**
     * Set true on every countdown tick and false in onFinish; startCountdown and onDestroy read it
     * to decide whether to cancel the timer.
     */
    private var timerRunning = false
    /**
     * Set on a valid verify click before verifyOtp is called, so the verify observer can include
     * the submitted code in its tracking event.
     */
    private var enteredOtp = ""
    private var countDownTimer: CountDownTimer? = null

    companion object {
        /**
         * onViewCreated reads the arguments back under the same two keys and turns a missing value
         * into an empty string.
         */
        fun newInstance(email: String, flow: String): DarkWebVerificationFragment {
            val fragment = DarkWebVerificationFragment()
            val bundle = Bundle().apply {
                putString("key_email", email)
                putString("key_flow", flow)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null when the hosting activity does not implement FragmentListener; every call goes
     * through ?. and is then skipped.
     */
    private var listener: FragmentListener? = null
    /**
     * Assigned in onViewCreated only when an activity and its application exist; the tracking
     * helpers and observers assume that assignment has happened.
     */
    private lateinit var dwVerificationViewModel: DarkWebViewModel
    private var loadingDialog: EnrollProgressDialog? = null

    interface FragmentListener {
        fun onPrimaryChanged()
        fun setLoading(isLoading: Boolean)
        fun onEnrollRequested()
    }

    /**
     * 30000 ms with 1000 ms ticks gives about thirty label updates, starting near 00:30 and
     * counting down before resend is enabled again.
     */
    private val timeoutMillis = 30000L
    private val tickIntervalMillis = 1000L

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a context that implements the interface is kept as the listener.
        if (context is FragmentListener) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dark_web_verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            val application = activity?.application
            if (application != null) {
                val account = arguments?.getString("key_email") ?: ""
                val otpFlow = arguments?.getString("key_flow") ?: ""
                // The factory receives the account, so the view model is built for this email.
                // ViewModelProvider returns the same instance for as long as this fragment's store
                // lives.
                dwVerificationViewModel = ViewModelProvider(this, DarkWebViewModelFactory(application, account))
                        .get(DarkWebViewModel::class.java)
                loadingDialog = EnrollProgressDialog(context)
                email = account

                buildDescription(account)

                // Both branches set a click handler on change_email. They differ only in the flag
                // passed to setLoading, which is true when the account equals the stored primary
                // email.
                if (account == IdentityStorage.getInstance(context).primaryEmail) {
                    requireView().findViewById<VZWTextView>(R.id.change_email)!!.setOnClickListener {
                        listener?.setLoading(true)
                    }
                } else {
                    requireView().findViewById<VZWTextView>(R.id.change_email)!!.setOnClickListener {
                        listener?.setLoading(false)
                    }
                }

                //observers
                dwVerificationViewModel.requestOtpResponse().observe(viewLifecycleOwner, RequestOtpObserver())
                // All three observers use viewLifecycleOwner, so they stop receiving results once
                // the fragment's view is destroyed.
                dwVerificationViewModel.verifyOtpResponse().observe(viewLifecycleOwner, VerifyOtpObserver())
                dwVerificationViewModel.resendOtpResponse().observe(viewLifecycleOwner, ResendOtpObserver())

                setupOtpTextWatcher()

                // A resend is sent only when the network check passes; otherwise the no-internet
                // dialog shows and nothing is sent.
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setOnClickListener {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        dwVerificationViewModel.resendOtp(otpFlow)
                    } else {
                        showNoInternetDialog()
                    }
                }

                setupVerifyButton(otpFlow, account)

                // Request and resend share one progress message: each true value shows the dialog
                // and each false value hides it.
                dwVerificationViewModel.requestOtpProgress().observe(viewLifecycleOwner, {
                    if (it) showProgress(getString(R.string.dw_request_otp)) else hideProgress()
                })

                dwVerificationViewModel.resendOtpProgress().observe(viewLifecycleOwner, {
                    if (it) showProgress(getString(R.string.dw_request_otp)) else hideProgress()
                })

                // The code is requested last, after every observer is attached, so its progress
                // and result reach the handlers above.
                dwVerificationViewModel.requestOtp(otpFlow)

            }
        }

    }

    /**
     * Picks the description and the cancel behaviour by flow. On the PII path desc1 is also hidden
     * and cancel finishes the activity. On the email path cancel opens the enroll dialog. Both
     * paths hide change_email_container.
     */
    private fun buildDescription(account: String) {
        val html: Spanned
        if (isPiiOtpFlow()) {
            //in case of pii only show the initial verification text
            requireView().findViewById<RelativeLayout>(R.id.change_email_container)!!.setVisibility(View.GONE)
            requireView().findViewById<VZWTextView>(R.id.desc1)!!.setVisibility(View.GONE)
            requireView().findViewById<VZWTextView>(R.id.cancel)!!.setOnClickListener {
                activity?.finish()
            }
            // getString substitutes the account into the resource text, and Html.fromHtml turns
            // its markup into styled spans for the desc view.
            html = Html.fromHtml(String.format(getString(R.string.dw_pii_verification_desc, account)))

        } else {
            requireView().findViewById<RelativeLayout>(R.id.change_email_container)!!.setVisibility(View.GONE)
            requireView().findViewById<VZWTextView>(R.id.cancel)!!.setOnClickListener {
                showEnrollDialog()
            }
            html = Html.fromHtml(String.format(getString(R.string.dw_email_verification_desc, account)))

        }

        requireView().findViewById<VZWTextView>(R.id.desc)!!.setText(html)

    }

    /**
     * On click the field must hold exactly otpLength characters. For example, "12345" shows the
     * enter-code prompt, while "123456" is stored in enteredOtp and sent to verifyOtp together
     * with the flow.
     */
    private fun setupVerifyButton(otpFlow: String, account: String) {
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(context)) {
                val number = requireView().findViewById<EditText>(R.id.number_et)!!.text.toString()
                if (number.isNotEmpty() && number.length == otpLength)
                {
                    enteredOtp = number
                    // Only the progress text differs here: the primary-email path gets the
                    // registration message, and the PII path and other emails get the request
                    // message.
                    if (isPiiOtpFlow()) {
                        showProgress(getString(R.string.dw_request_otp))
                    }else if(account == IdentityStorage.getInstance(context).primaryEmail){
                        showProgress(getString(R.string.ws_activation_prog_registration_body))
                    } else {
                        showProgress(getString(R.string.dw_request_otp))
                    }
                    dwVerificationViewModel.verifyOtp(number, otpFlow)
                } else {
                    showEnterCodeError()
                }
            } else {
                showNoInternetDialog()
            }

        }
    }

    /**
     * Re-evaluates the verify button after every edit, enabling it only when the text length
     * equals otpLength. A length of 6 passes both checks; a length of 0 or 7 disables the button.
     */
    private fun setupOtpTextWatcher() {
        requireView().findViewById<EditText>(R.id.number_et)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val verify = requireView().findViewById<VZWTextView>(R.id.otpVerify)!!
                verify.isEnabled = requireView().findViewById<EditText>(R.id.number_et)!!.getText().toString().length > 0 && requireView().findViewById<EditText>(R.id.number_et)!!.getText().length == otpLength
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Used for the verify error whose message is 40074. It hides progress, marks the field red,
     * shows the invalid-code message and disables verify until the text watcher enables it again
     * on the next edit.
     */
    private fun showInvalidCodeState() {
        hideProgress()
        requireView().findViewById<EditText>(R.id.number_et)!!.setBackground(resources.getDrawable(R.drawable.search_box_red_background))
        requireView().findViewById<VZWTextView>(R.id.number_error_msg)!!.text = getString(R.string.dw_email_verification_invalid_code)
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.setEnabled(false)
        ViewVisibilityHelper.setVisible(true, requireView().findViewById(R.id.number_error_msg))
    }

    /**
     * Marks the field red and shows the enter-code prompt but leaves the verify button as it is;
     * reached when the click comes with a wrong-length value.
     */
    private fun showEnterCodeError() {
        requireView().findViewById<EditText>(R.id.number_et)!!.setBackground(resources.getDrawable(R.drawable.search_box_red_background))
        requireView().findViewById<VZWTextView>(R.id.number_error_msg)!!.text = getString(R.string.otp_please_enter_code)
        ViewVisibilityHelper.setVisible(true, requireView().findViewById(R.id.number_error_msg))
    }

    /**
     * A resend overuse reuses the general error state, which locks the input and hides the resend
     * controls.
     */
    private fun showResendLimitState() {
        showErrorState()
    }

    /**
     * Shows the wait label and starts a new 30-second timer. A timer that is still ticking is
     * cancelled first, so two timers never write into the same views.
     */
    private fun startCountdown() {
        val timeLeft = Date()
        timeLeft.time = timeoutMillis

        ViewVisibilityHelper.setVisible(true, requireView().findViewById<VZWTextView>(R.id.codeWaitTime))

        if(timerRunning){
            countDownTimer?.cancel()
        }
        countDownTimer = object : CountDownTimer(timeoutMillis, tickIntervalMillis) {

            // Each tick disables resend, greys it out, and writes the prefix, mm:ss and suffix.
            // For example, millis 25400 gives 0 minutes and 25 seconds, which is shown as "00:25".
            override fun onTick(millis: Long) {
                timerRunning = true
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setEnabled(false)
                context?.let {
                    requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setTextColor(it.resources.getColor(R.color.text_disable_color))
                }
                timeLeft.time = millis
                // The modulo by 60 keeps seconds below a minute; with a 30-second timeout, minutes
                // is always 0.
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)

                val formatted: String = String.format("%02d:%02d", minutes, seconds)
                val formattedTime = SpannableStringBuilder()
                        .append(getString(R.string.dw_email_verification_time))
                // `timer` marks where the time text begins. The append runs inside the setSpan
                // argument list, so the end index already includes the new text; the first bold
                // span covers the time and the second covers the suffix.
                val timer = formattedTime.length
                formattedTime.setSpan(StyleSpan(Typeface.BOLD), timer, formattedTime.append(formatted).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                val another = formattedTime.length
                formattedTime.setSpan(StyleSpan(Typeface.BOLD),another, formattedTime.append(getString(R.string.dw_email_verification_time_counter)).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.setText(formattedTime)
            }

            // When the timer ends, resend is enabled again in black (Color.BLACK when there is no
            // context) and the label switches to the retry text.
            override fun onFinish() {
                timerRunning = false
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setEnabled(true)
                requireView().findViewById<VZWTextView>(R.id.resendOtp)!!.setTextColor(context?.resources?.getColor(R.color.black) ?:
                Color.BLACK)
                requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.setText(getString(R.string.dw_email_verification_time_retry))
            }
        }.start()
    }

    /**
     * A null response is ignored. The verify access token is used to update an asset. If the
     * activity intent carries both an asset id and an email, those are used with the
     * "monitor_new_email" label; otherwise the stored asset id and current mail address are used
     * with the "id_onboarding" label.
     */
    private fun handleVerifyResponse(verifyOTPResponse: VerifyOTPResponse?) {
        if (verifyOTPResponse != null) {
            Logger.debug(TAG, "otp validation successful")

            val partnerAccessToken = verifyOTPResponse.accessToken
            val assetId = activity?.intent?.getStringExtra(getString(R.string.user_asset_id))
            val email = activity?.intent?.getStringExtra(getString(R.string.user_email))
            Logger.debug(TAG, "updating asset for $email and $assetId")
            if (assetId != null && email != null) {
                vaultViewModel.trackEmailVerified(email, "monitor_new_email")
                updateAssetEmail(assetId, email, partnerAccessToken)
            } else {
                val assetId = IdentityStorage.getInstance(context).assetPublicId
                vaultViewModel.trackEmailVerified(IdentityStorage.getInstance(context).currentMailAddress, "id_onboarding")
                updateAssetEmail(IdentityStorage.getInstance(context).assetPublicId, IdentityStorage.getInstance(context).currentMailAddress, partnerAccessToken)
            }


        }
    }

    /**
     * On success the countdown starts. On error, a message containing OTP_RESEND_OVERUSE locks the
     * screen and any other message opens the error activity. IN_PROGRESS only logs, because the
     * progress dialog is driven by the separate progress LiveData.
     */
    private inner class RequestOtpObserver : Observer<NetworkResponse<RequestOTPResponse?>?> {
        override fun onChanged(valueResponse: NetworkResponse<RequestOTPResponse?>?) {
            handleResult(valueResponse)
        }

        fun handleResult(valueResponse: NetworkResponse<RequestOTPResponse?>?) {
            // A null emission is ignored.
            if (valueResponse == null) return
            when (valueResponse.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    hideProgress()
                    verifyOtpCode(email, "success", "success")
                    startCountdown()
                    Logger.debug(TAG, "request otp successful")
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    hideProgress()
                    verifyOtpCode(email, "failure", valueResponse.message.toString())
                    if (valueResponse.message.toString().contains("OTP_RESEND_OVERUSE")) {
                        showResendLimitState()
                    } else {
                        showOtpErrorScreen(valueResponse.message.toString())
                    }
                    Logger.debug(TAG, "request otp failed " + valueResponse.message)
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.debug(TAG, "request otp in progress")
                }
                else -> {}
            }
        }
    }

    /**
     * Handles results from the resend LiveData the same way RequestOtpObserver does; only the log
     * text differs.
     */
    private inner class ResendOtpObserver : Observer<NetworkResponse<RequestOTPResponse?>?> {
        override fun onChanged(valueResponse: NetworkResponse<RequestOTPResponse?>?) {
            handleResult(valueResponse)
        }

        fun handleResult(valueResponse: NetworkResponse<RequestOTPResponse?>?) {
            if (valueResponse == null) return
            when (valueResponse.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    hideProgress()
                    verifyOtpCode(email, "success", "success")
                    startCountdown()
                    Logger.debug(TAG, "resend otp success")
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    hideProgress()
                    verifyOtpCode(email, "failure", valueResponse.message.toString())
                    if (valueResponse.message.toString().contains("OTP_RESEND_OVERUSE")) {
                        showResendLimitState()
                    } else {
                        showOtpErrorScreen(valueResponse.message.toString())
                    }
                    Logger.debug(TAG, "resend otp failed " + valueResponse.message)
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.debug(TAG, "resend otp in progress")
                }
                else -> {}
            }
        }
    }

    /**
     * Progress is not hidden on success. On the email path it stays up until the asset-update or
     * enroll callbacks hide it, and on the PII path the activity finishes instead.
     */
    private inner class VerifyOtpObserver : Observer<NetworkResponse<VerifyOTPResponse?>?> {
        override fun onChanged(valueResponse: NetworkResponse<VerifyOTPResponse?>?) {
            handleResult(valueResponse)
        }

        fun handleResult(valueResponse: NetworkResponse<VerifyOTPResponse?>?) {
            if (valueResponse == null) return
            when (valueResponse.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    submitOtpWithPassword(email, "success", enteredOtp, "success")
                    Logger.debug(TAG, "verify otp successful")
                    if(!isPiiOtpFlow()){
                        handleVerifyResponse(valueResponse.data)
                    } else {
                        //handle success here for pii
                        Logger.debug(TAG, "pii opt flow success call sensitive breach details")
                        // The verified flag is written to IdentityStorage before the activity
                        // finishes, so the screen that resumes next can read it.
                        IdentityStorage.getInstance(activity?.applicationContext).setPiiOtpVerified(true)
                        activity?.finish()
                    }

                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    hideProgress()
                    submitOtpWithPassword(email, "failure", enteredOtp, valueResponse.message.toString())
                    // Only a message equal to "40074" keeps the user on this screen with an inline
                    // error; every other message opens the error activity.
                    if (valueResponse.message == "40074") {
                        showInvalidCodeState()
                    } else {
                        showOtpErrorScreen(valueResponse.message.toString())
                    }
                    Logger.debug(TAG, "verify otp failed " + valueResponse.message)
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.debug(TAG, "verify otp inprogress")
                }
                else -> {}
            }
        }
    }

    /**
     * Locks the screen: shows try-again and the divider, hides the resend container, replaces the
     * wait text, and disables both the field and the verify button.
     */
    private fun showErrorState() {
        requireView().findViewById<VZWTextView>(R.id.otpErrorTryAgain)!!.setVisibility(View.VISIBLE)
        requireView().findViewById<View>(R.id.errorDivider)!!.setVisibility(View.VISIBLE)
        requireView().findViewById<RelativeLayout>(R.id.resendOtp_container)!!.setVisibility(View.GONE)
        requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.text = getString(R.string.dw_email_verification_error_text)
        requireView().findViewById<EditText>(R.id.number_et)!!.setEnabled(false)
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.setEnabled(false)
    }

    /**
     * On success for the primary email, it re-enrolls through changePrimaryEmail and stores the
     * monitoring flags. For any other email it marks the email added, then hides progress and
     * notifies the listener after a delay. Both paths record a success event. On error it records
     * a failure and opens the add-email error screen, which also finishes this activity.
     */
    private fun updateAssetEmail(assetId: String, emailid: String, partnerAccessToken: String?) {
        vaultViewModel.updateAsset(assetId, emailid, partnerAccessToken).observe(viewLifecycleOwner) { response ->
            when (response.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    Logger.debug(TAG, "update asset successful response is " + response.data)
                    if (IdentityStorage.getInstance(context).primaryEmail == emailid) {
                        changePrimaryEmail(emailid)
                        IdentityStorage.getInstance(context).setMonitoringStatus("Enabled")
                        IdentityStorage.getInstance(context).setPrimaryVerificationPending(false)
                        Logger.debug(TAG, "primary email confirmed update partner backend")
                    } else {
                        IdentityStorage.getInstance(context).setEmailAdded(true)
                        // Progress is hidden and the listener is notified 3 s after this callback,
                        // without holding up the main thread.
                        requireView().postDelayed({
                            hideProgress()
                            listener?.onPrimaryChanged()
                        }, 3000)
                    }
                    // Tracking runs straight after the branch, before the delayed callback or the
                    // enroll result arrives.
                    changeAccountEmail(emailid, "success", "success", "success")
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    Logger.debug(TAG, "update asset failed " + response.message)
                    hideProgress()
                    changeAccountEmail(emailid, "failure", "${response.message}", "email_validation_failed_screen")
                    showAddEmailError("" + response.message)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Enrolls the email with status "Enabled". Every SUCCESS or ERROR result notifies the listener
     * and hides progress; code 1000 only adds a log line. The fragment itself is the lifecycle
     * owner of this observation.
     */
    private fun changePrimaryEmail(emailId: String) {
        identityViewModel.enroll(emailId, "Enabled").observe(this) { response: NetworkResponse<ApiResponse> ->
            when (response.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    val pResponse = response.data
                    if (pResponse?.code == 1000) {
                        listener?.onPrimaryChanged()
                        hideProgress()
                        Logger.debug(TAG, "change primary successful, call enroll to update")

                    } else {
                        listener?.onPrimaryChanged()
                        hideProgress()
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    listener?.onPrimaryChanged()
                    hideProgress()
                    Logger.debug(TAG, "change primary failed, retry someplace else")
                }
                else -> {
                }
            }
        }
    }

    /**
     * The secondary button does nothing, so dismissing the dialog leaves the screen unchanged. The
     * primary button records an enroll-accepted event for the stored current mail address and then
     * asks the listener to start enrollment.
     */
    private fun showEnrollDialog() {
        val enrollDialogDataModel = ConfirmationDialogData(getString(R.string.enroll_dialog_title), getString(R.string.enroll_dialog_content),
                getString(R.string.ok_lets_do_it), getString(R.string.no_cancel))
        IdentityTwoCTADialog.newInstance(enrollDialogDataModel, object : ConfirmationListener2 {
            override fun onSecondaryButtonClick() {
            }

            override fun onPrimaryButtonClick() {
                val addedEmail = IdentityStorage.getInstance(context).currentMailAddress
                updateMonitoredEmail(addedEmail)
                listener?.onEnrollRequested()
            }
        }).show(childFragmentManager, TAG)
    }

    /**
     * The timer is cancelled only while it is mid-run; its callbacks call requireView, which needs
     * the fragment's view.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(countDownTimer != null && timerRunning){
            countDownTimer!!.cancel()
        }
    }

    /**
     * Returns true only when the activity intent has the trigger extra and that extra's value
     * equals the pii_trigger string; with no intent or no extra it returns false. It is evaluated
     * afresh on each call.
     */
    private fun isPiiOtpFlow(): Boolean {
        return if (activity?.intent != null && requireActivity().intent.hasExtra(getString(R.string.pii_otp_trigger_action))) {
            getString(R.string.pii_trigger).equals(activity?.intent!!.getStringExtra(getString(R.string.pii_otp_trigger_action)))
        } else {
            false
        }
    }

    /**
     * Opens the error activity with the code as an extra, using single-top and no animation. For
     * code "40073" the hosting activity is finished before the new one starts.
     */
    private fun showOtpErrorScreen(errorCode: String) {
        hideProgress()
        val i = QuaveVexIntents.IDENTITY_OTP_ERROR_ACTIVITY.getIntentObj(activity)
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        i.putExtra("otp_error_code", errorCode)
        Logger.debug(TAG, "Failure in otp validation, show error screen")
        if (errorCode == "40073") {
            val activity = requireActivity()
            activity.finish()
        }
        startActivity(i)
    }

    /**
     * Starts the add-email error activity with the code and the update-email flow extra, then
     * finishes the hosting activity.
     */
    private fun showAddEmailError(errorCode: String?) {
        val i = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        i.putExtra("add_email_error_code", errorCode)
        i.putExtra(getString(R.string.update_email_trigger_action), getString(R.string.update_email_flow))
        Logger.debug(TAG, "Error in enroll or breach count api, show error screen")
        startActivity(i)
        activity?.finish()
    }

    /**
     * Records a code-request event whose label depends on the flow: the PII path gets "plain
     * password", the primary email gets "id_onboarding", and any other email gets
     * "monitor_new_email".
     */
    private fun verifyOtpCode(email: String, status: String, reason: String) {
        if (isPiiOtpFlow()) {
            dwVerificationViewModel.trackOtpRequestEvent(email, "plain password", status, reason)
        } else {
            if (IdentityStorage.getInstance(context).primaryEmail == email) {
                dwVerificationViewModel.trackOtpRequestEvent(email, "id_onboarding", status, reason)
            } else {
                dwVerificationViewModel.trackOtpRequestEvent(email, "monitor_new_email", status, reason)
            }
        }
    }

    /**
     * Uses the same three-way label choice as verifyOtpCode but records a verification event that
     * also carries the submitted code.
     */
    private fun submitOtpWithPassword(email: String, status: String, code: String, reason: String) {
        if (isPiiOtpFlow()) {
            dwVerificationViewModel.trackOtpVerifyEvent(email, "plain password", status, code, reason)
        } else {
            if (IdentityStorage.getInstance(context).primaryEmail == email) {
                dwVerificationViewModel.trackOtpVerifyEvent(email, "id_onboarding", status, code, reason)
            } else {
                dwVerificationViewModel.trackOtpVerifyEvent(email, "monitor_new_email", status, code, reason)
            }
        }
    }

    /**
     * There is no PII case here: the label depends only on whether emailid equals the stored
     * primary email, and dynamicContextStep is passed through to the tracking call.
     */
    private fun changeAccountEmail(emailid: String, status: String, reason: String, dynamicContextStep: String) {
        if (IdentityStorage.getInstance(context).primaryEmail == emailid) {
            vaultViewModel.trackAssetUpdateEvent(emailid, "id_onboarding", status, reason, dynamicContextStep)
        } else {
            vaultViewModel.trackAssetUpdateEvent(emailid, "monitor_new_email", status, reason, dynamicContextStep)
        }
    }

    /**
     * Both branches record the stored current mail address; only the label depends on whether
     * emailId is the primary email.
     */
    private fun updateMonitoredEmail(emailId: String) {
        if(IdentityStorage.getInstance(context).primaryEmail == emailId){
            val addedEmail = IdentityStorage.getInstance(context).currentMailAddress
            vaultViewModel.trackEnrollAccepted(addedEmail, "id_onboarding")
        } else {
            val addedEmail = IdentityStorage.getInstance(context).currentMailAddress
            vaultViewModel.trackEnrollAccepted(addedEmail, "monitor_new_email")
        }
    }

    /**
     * The OK callback only logs. The dialog is shown on childFragmentManager, so it belongs to
     * this fragment.
     */
    private fun showNoInternetDialog() {
        val dialog = PrimaryAlertDialog.newInstance(
                PrimaryDialogItem(getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection), getString(R.string.ok_string), R.drawable.ic_alert,
                        requireActivity().resources.getColor(R.color.text_emphatic_on_dark))
        ) {
            Logger.debug(TAG, "No internet connection")
        }
        dialog.show(childFragmentManager, "Show no internet dialog")
    }

}
