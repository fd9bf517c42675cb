/*
 * Drives the one-time-code step of email verification: onViewCreated builds an OtpViewModel for
 * the email and flow passed through newInstance, attaches observers for the request, resend and
 * verify results, and then calls startFlow to ask for the first code. A successful request or
 * resend starts a 30-second countdown that keeps the resend button disabled, and the verify button
 * is enabled only while the field holds exactly six characters. After a code verifies, the PII
 * flow marks itself complete in DwsStateManager and finishes the activity. Other flows update the
 * vault asset, may change the primary email, and then tell the host through OnOtpFlowListener.
 * Most steps also record tracking events, and the event type is chosen by comparing the email with
 * the stored primary email.
 */
package com.zenrivio.identity.ui.view.fragments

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
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zenrivio.android.logging.Logger
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationDialogListener
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.core.state.DwsStateManager
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.ViewVisibilityUtils
import com.zenrivio.identity.ui.view.dialogs.IdentityTwoCTADialog
import com.zenrivio.identity.ui.view.dialogs.ProgressDialog
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.OtpViewModel
import com.zenrivio.identity.ui.viewmodel.OtpViewModelFactory
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.sdk.dws.otp.OTPService
import com.ixsarix.utils.QuaveVexIntents

import kotlinx.android.synthetic.main.fragment_dark_web_verification.*

import java.util.Date

class DarkWebVerificationFragment : BaseIdentityFragment() {

    /**
     * Created in onViewCreated through OtpViewModelFactory, so it is bound to this fragment's
     * email. The nested click listener classes read it directly through their fragment reference.
     */
    private lateinit var viewModel: OtpViewModel

    private val tag: String = DarkWebVerificationFragment::class.java.name
    private var listener: OnOtpFlowListener? = null
    /**
     * Countdown length in milliseconds, paired with resendTickMillis for one update per second:
     * 30000 / 1000 gives about thirty ticks before resend reopens.
     */
    private val resendTimeoutMillis = 30000L
    private val resendTickMillis = 1000L
    /**
     * Set to true on each tick and cleared by onFinish or onDestroyView. startResendTimer checks
     * it to cancel a running countdown before starting another.
     */
    private var timerActive: Boolean = false
    private var resendTimer: CountDownTimer? = null
    /**
     * Exact number of characters the code field must hold before verify is enabled or a code is
     * submitted.
     */
    private val otpLength = 6
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var progressDialog: ProgressDialog
    /**
     * Copy of the email argument, kept for the observers' tracking and enrollment calls.
     */
    private var email = ""
    /**
     * The last submitted code, saved on the verify click so VerifyOtpObserver can pass it to
     * trackVerification.
     */
    private var otpCode = ""

    companion object {
        /**
         * Packs the email and flow under key_email and key_flow. onViewCreated reads them back and
         * uses an empty string for either one when it is absent.
         */
        fun newInstance(email: String, flow: String) = DarkWebVerificationFragment().apply {
            arguments = Bundle().apply {
                putString("key_email", email)
                putString("key_flow", flow)
            }
        }
    }

    fun logTag(): String {
        return tag
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the host activity implements OnOtpFlowListener. Otherwise
        // it stays null, and every listener?. call in this class does nothing.
        if (context is OnOtpFlowListener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_dark_web_verification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup stops here when the fragment has no activity. Every lateinit field is assigned
        // only after this point.
        val application = activity?.application ?: return
        val email = arguments?.getString("key_email") ?: ""
        val flow = arguments?.getString("key_flow") ?: ""
        // The factory receives the email, so the view model's requests are tied to the address
        // shown on this screen.
        viewModel = ViewModelProvider(this, OtpViewModelFactory(application, email)).get(
            OtpViewModel::class.java
        )

        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)

        progressDialog = ProgressDialog(context)
        this.email = email

        // Chooses the screen variant. The PII flow hides the change-email option and cancel simply
        // finishes the activity. Other flows show the option, and cancel opens the enrollment
        // dialog. Either branch yields the description with the email substituted into its string
        // resource.
        val html =
            if (isPiiOtpFlow()) {
                change_email_container.visibility = View.GONE
                cancel.setOnClickListener {
                    activity?.finish()
                }
                String.format(getString(R.string.dw_pii_verification_desc, email))
            } else {
                change_email_container.visibility = View.VISIBLE
                cancel.setOnClickListener {
                    showEnrollDialog()
                }
                String.format(getString(R.string.dw_email_verification_desc, email))
            }

        // The resource text is parsed as HTML, so any markup in it renders as styling in desc.
        desc.text = Html.fromHtml(html)

        val state = DwsStateManager.getInstance(context)
        // Tells the host whether the address being verified is the stored primary email, so the
        // host can choose which change-email path to take.
        if (email == state.getPrimaryEmail()) {
            change_email.setOnClickListener {
                listener?.onChangeEmailClicked(true)
            }
        } else {
            change_email.setOnClickListener {
                listener?.onChangeEmailClicked(false)
            }
        }

        // Result observers are tied to viewLifecycleOwner. They detach when the view is destroyed
        // and are added again if the view is recreated.
        viewModel.requestOtpResult().observe(viewLifecycleOwner, RequestOtpObserver())
        viewModel.verifyOtpResult().observe(viewLifecycleOwner, VerifyOtpObserver())
        viewModel.resendOtpResult().observe(viewLifecycleOwner, ResendOtpObserver())
        setupOtpWatcher()
        // Both click listeners capture the flow string, so resend and submit use the same flow
        // that startFlow receives.
        resendOtp.setOnClickListener(ResendOtpClickListener(flow, this))
        otpVerify.setOnClickListener(VerifyOtpClickListener(flow, this))

        // Progress for the initial request and for resend uses the base fragment's showProgress
        // and dismissProgress. The verify path uses progressDialog directly instead.
        viewModel.requestOtpInProgress().observe(viewLifecycleOwner, Observer { inProgress ->
            if (inProgress) {
                showProgress(getString(R.string.dw_request_otp))
            } else {
                dismissProgress()
            }
        })
        viewModel.resendOtpInProgress().observe(viewLifecycleOwner, Observer { inProgress ->
            if (inProgress) {
                showProgress(getString(R.string.dw_request_otp))
            } else {
                dismissProgress()
            }
        })
        // Called last, after every observer and listener is attached, to start the first code
        // request for this flow.
        viewModel.startFlow(flow)
    }

    /**
     * Nested rather than inner, so it reaches the fragment only through the reference passed in.
     * Without a network it shows the no-internet dialog and sends nothing.
     */
    private class ResendOtpClickListener(
        private val flow: String,
        private val fragment: DarkWebVerificationFragment
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (NetworkUtils.isNetworkAvailable(fragment.context)) {
                fragment.viewModel.resendOtp(flow)
            } else {
                fragment.showNoInternetDialog()
            }
        }
    }

    /**
     * Handles resend results the same way RequestOtpObserver handles the first request. Success
     * tracks the event and restarts the countdown. An error tracks the failure and then either
     * locks code entry or opens the error screen.
     */
    private inner class ResendOtpObserver :
        Observer<NetworkResponse<OTPService.RequestOTPResponse>> {
        override fun onChanged(data: NetworkResponse<OTPService.RequestOTPResponse>?) {
            when (data?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    dismissProgress()
                    requestVerification(email, "success", "success")
                    startResendTimer()
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "resend otp success")
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    dismissProgress()
                    requestVerification(email, "failure", data.error.toString())
                    // An error containing OTP_RESEND_OVERUSE locks the form in place on this
                    // screen. Any other error leaves this screen for the error activity.
                    if (data.error!!.contains("OTP_RESEND_OVERUSE")) {
                        showResendLimitReached()
                    } else {
                        showOtpErrorScreen(data.error.toString())
                    }
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "resend otp failed ${data.error}")
                    }
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "resend otp in progress")
                    }
                }
            }
        }
    }


    /**
     * Receives the outcome of the first request started by startFlow. A null value matches no
     * branch and is ignored.
     */
    private inner class RequestOtpObserver :
        Observer<NetworkResponse<OTPService.RequestOTPResponse>> {
        override fun onChanged(data: NetworkResponse<OTPService.RequestOTPResponse>?) {
            when (data?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    dismissProgress()
                    requestVerification(email, "success", "success")
                    // The countdown starts only on success; the error branch leaves the timer
                    // untouched.
                    startResendTimer()
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "request otp successful")
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    dismissProgress()
                    requestVerification(email, "failure", data.error.toString())
                    if (data.error!!.contains("OTP_RESEND_OVERUSE")) {
                        showResendLimitReached()
                    } else {
                        showOtpErrorScreen(data.error.toString())
                    }
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "request otp failed ${data.error}")
                    }
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "request otp in progress")
                    }
                }
            }
        }
    }

    /**
     * Submits only when the field holds exactly otpLength characters; a five-character entry, for
     * example, shows the empty-code error instead. The code is stored in otpCode before the
     * request so the result observer can track it.
     */
    private class VerifyOtpClickListener(
        private val flow: String,
        private val fragment: DarkWebVerificationFragment
    ) : View.OnClickListener {
        override fun onClick(v: View?) {

            if (NetworkUtils.isNetworkAvailable(fragment.context)) {
                if (fragment.number_et.text.toString().isNotEmpty() && fragment.number_et.text.length == fragment.otpLength) {
                    fragment.otpCode = fragment.number_et.text.toString()
                    // Dismissed later on the error paths through showInvalidCodeError or
                    // showOtpErrorScreen. On the non-PII success path it is dismissed inside
                    // updateVaultAsset or changePrimaryEmail.
                    fragment.progressDialog.show()
                    fragment.viewModel.submitOtp(fragment.number_et.text.toString(), flow)
                } else {
                    fragment.showEmptyOtpError()
                }
            } else {
                fragment.showNoInternetDialog()
            }
        }
    }

    /**
     * Ends the verify step. Success records tracking and branches on the PII flow. An error
     * records tracking and then chooses between an inline message and the error screen.
     */
    private inner class VerifyOtpObserver :
        Observer<NetworkResponse<OTPService.VerifyOTPResponse>> {
        override fun onChanged(response: NetworkResponse<OTPService.VerifyOTPResponse>?) {
            when (response?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    trackVerification(email, "success", otpCode, "success")
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "verify otp successful")
                    }
                    // Outside the PII flow, the returned token is used to update the vault asset.
                    // In the PII flow, the state flag is set and the activity closes without
                    // touching the vault.
                    if (!isPiiOtpFlow()) {
                        handleVerifyOtpResponse(response.data)
                    } else {
                        if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                            Logger.log(logTag(), "pii opt flow success call sensitive breach details")
                        }
                        val state = DwsStateManager.getInstance(activity?.applicationContext)
                        state.setPiiFlowCompleted(true)
                        activity?.finish()
                    }
                    dismissProgress()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    dismissProgress()
                    //show error screen only if the error code is not invalid
                    trackVerification(email, "failure", otpCode, response.error.toString())
                    // Only the exact error string 40074 keeps the user on this screen with an
                    // inline message. Any other value opens the error activity, including a null
                    // error, which becomes the text "null".
                    if (response.error == "40074") {
                        showInvalidCodeError()
                    } else {
                        showOtpErrorScreen(response.error.toString())
                    }
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "verify otp failed ${response.error}")
                    }
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                        Logger.log(logTag(), "verify otp inprogress")
                    }
                }
            }
        }
    }


    /**
     * A null response does nothing. The access token is passed on as the id token for the asset
     * update.
     */
    private fun handleVerifyOtpResponse(response: OTPService.VerifyOTPResponse?) {
        response?.let {
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.log(tag, "otp validation successful response received")
            }
            val idToken = it.accessToken

            // The asset id and new email come from the activity's intent extras, and both must be
            // present for the new-email path.
            val deeplink = activity?.intent
            val assetId = deeplink?.getStringExtra(getString(R.string.user_asset_id))
            val newEmail = deeplink?.getStringExtra(getString(R.string.user_email))

            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.log(tag, "updating asset for $newEmail and $assetId")
            }

            // With both extras present, the new address is marked for monitor_new_email and its
            // asset is updated. Otherwise the current asset and address stored in DwsStateManager
            // are used with id_onboarding.
            if (assetId != null && newEmail != null) {
                vaultViewModel.updateEmailStatus(newEmail, "monitor_new_email")
                updateVaultAsset(assetId, newEmail, idToken)
            } else {
                val state = DwsStateManager.getInstance(context)
                val newAssetId = state.getCurrentAssetId()
                vaultViewModel.updateEmailStatus(state.getCurrentMailAddress(), "id_onboarding")
                val state1 = DwsStateManager.getInstance(context)
                val newEmailAddress = state1.getCurrentMailAddress()
                updateVaultAsset(DwsStateManager.getInstance(context).getCurrentAssetId(), newEmailAddress, idToken)
            }

        }
    }

    /**
     * Each call observes a fresh LiveData from updateAsset for the view's lifetime. On success,
     * the primary-email case hands off to changePrimaryEmail and records the enrollment state. Any
     * other email sets a pending asset update and closes the flow after a 3000 ms delay. Both
     * cases then record a successful enrollment.
     */
    private fun updateVaultAsset(assetId: String, email: String, idToken: String?) {
        vaultViewModel.updateAsset(assetId, email, idToken).observe(viewLifecycleOwner,
            Observer { data ->
                when (data.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                            Logger.log(logTag(), "update asset successful response is ${data.data}")
                        }

                        val state = DwsStateManager.getInstance(context)
                        // The comparison uses the email passed in, so it decides between the
                        // primary-email and secondary-email follow-ups.
                        if (state.getPrimaryEmail() == email) {
                            changePrimaryEmail(email)
                            val state = DwsStateManager.getInstance(context)
                            state.setEnrollmentStatus("Enabled")
                            val state1 = DwsStateManager.getInstance(context)
                            state1.setMailChangePending(false)
                            Logger.log(logTag(), "primary email confirmed update partner backend")
                        } else {
                            val state = DwsStateManager.getInstance(context)
                            state.setPendingAssetUpdate(true)

                            // The delayed close is scheduled only if the view exists at this
                            // moment, because view?.postDelayed does nothing when view is null.
                            view?.postDelayed({
                                progressDialog.dismiss()
                                listener?.onFlowCompleted()
                            }, 3000L)
                        }
                        enrollEmail(email, "success", "success", "success")

                    }
                    // Failure dismisses the dialog, records the failure with the
                    // email_validation_failed_screen key, and opens the add-email error activity
                    // with the error text.
                    NetworkResponse.NetworkStatus.ERROR -> {
                        if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                            Logger.log(logTag(), "update asset failed ${data.error}")
                        }
                        progressDialog.dismiss()
                        enrollEmail(email, "failure", data.error.toString(), "email_validation_failed_screen")
                        showAddEmailError(data.error.toString())
                    }
                    else -> {
                    }
                }
            })
    }

    /**
     * Observed with the fragment itself as lifecycle owner rather than its view. Every result,
     * whether a success with any statusCode or an error, ends the flow through the listener and
     * dismisses the dialog. A statusCode of 1000 only adds a log line.
     */
    private fun changePrimaryEmail(newPrimary: String) {
        identityViewModel.changePrimaryEmail(newPrimary, "Enabled").observe(this,
            Observer { data ->
                when (data.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if (data.data?.statusCode == 1000) {
                            listener?.onFlowCompleted()
                            progressDialog.dismiss()
                            Logger.log(logTag(), "change primary successful, call enroll to update")
                        } else {
                            listener?.onFlowCompleted()
                            progressDialog.dismiss()
                        }
                    }
                    NetworkResponse.NetworkStatus.ERROR -> {
                        listener?.onFlowCompleted()
                        progressDialog.dismiss()
                        Logger.log(logTag(), "change primary failed, retry someplace else")
                    }
                }
            })
    }

    /**
     * Marks the field red, shows the invalid-code text and disables verify. The text watcher
     * enables verify again as soon as the field is edited back to six characters.
     */
    private fun showInvalidCodeError() {
        progressDialog.dismiss()
        number_et.background = resources.getDrawable(
            R.drawable.search_box_red_background)
        number_error_msg.text = getString(R.string.dw_email_verification_invalid_code)
        otpVerify.isEnabled = false
        ViewVisibilityUtils.setVisible(true, number_error_msg)
    }

    /**
     * Uses the same red styling as the invalid-code case, but leaves the verify button's enabled
     * state unchanged.
     */
    private fun showEmptyOtpError() {
        number_et.background = resources.getDrawable(
            R.drawable.search_box_red_background)
        number_error_msg.text = getString(R.string.otp_please_enter_code)
        ViewVisibilityUtils.setVisible(true, number_error_msg)
    }

    /**
     * Any OTP_RESEND_OVERUSE error from the first request or a resend lands here.
     */
    private fun showResendLimitReached() {
        showOtpLockedError()
    }


    /**
     * Shows the countdown label and replaces any running timer, so a second successful resend
     * restarts the full 30 seconds instead of running two timers.
     */
    private fun startResendTimer() {
        val testDate = Date()
        testDate.time = resendTimeoutMillis

        ViewVisibilityUtils.setVisible(true, codeWaitTime)

        // The old timer is cancelled only once a tick has run, and resendTimer is reassigned right
        // after in either case.
        if (timerActive) {
            resendTimer?.cancel()
        }
        // While the timer runs, each tick disables resend and greys its text. onFinish enables it
        // again, restores black text and shows the retry message.
        resendTimer = object : CountDownTimer(resendTimeoutMillis, resendTickMillis) {
            override fun onFinish() {
                timerActive = false
                resendOtp.isEnabled = true
                resendOtp.setTextColor(
                    context?.resources?.getColor(R.color.black) ?: Color.BLACK
                )
                codeWaitTime.text = getString(R.string.dw_email_verification_time_retry)
            }

            override fun onTick(millisUntilFinished: Long) {
                timerActive = true
                resendOtp.isEnabled = false
                context?.run {
                    resendOtp.setTextColor(
                        resources.getColor(R.color.text_disable_color)
                    )
                }

                testDate.time = millisUntilFinished
                // Formats the remaining time as mm:ss. For example, 29000 ms gives 0 minutes and
                // 29 seconds, shown as 00:29, and 5400 ms gives 00:05.
                val minutes = millisUntilFinished / 60000
                val seconds = millisUntilFinished / 1000 % 60
                val text = String.format("%02d:%02d", minutes, seconds)

                // Builds the prefix, the countdown and the suffix in that order. Each setSpan
                // starts at the length before its append and ends at the length after it, so only
                // the countdown and the suffix are bold.
                codeWaitTime.text = SpannableStringBuilder().apply {
                    append(getString(R.string.dw_email_verification_time))
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        length,
                        append(text).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        length,
                        append(getString(R.string.dw_email_verification_time_counter)).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }.start()
    }

    /**
     * Hides resend and disables both the field and verify, so the user can neither type nor send
     * another code from this screen. The try-again views become visible.
     */
    private fun showOtpLockedError() {
        otpErrorTryAgain.visibility = View.VISIBLE
        errorDivider.visibility = View.VISIBLE
        resendOtp_container.visibility = View.GONE
        codeWaitTime.text = getString(R.string.dw_email_verification_error_text)
        number_et.isEnabled = false
        otpVerify.isEnabled = false
    }

    /**
     * Cancelling here stops ticks from touching the destroyed view's widgets, and the flag is
     * reset so a new view starts clean.
     */
    override fun onDestroyView() {
        resendTimer?.cancel()
        timerActive = false
        super.onDestroyView()
    }

    /**
     * Cancels only if timerActive is still true at this point. onDestroyView, which runs before
     * onDestroy, has already cancelled the timer and cleared the flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        resendTimer?.let {
            if (timerActive) {
                it.cancel()
            }
        }
    }

    /**
     * Keeps verify enabled exactly when the field holds otpLength characters. For example, typing
     * the sixth digit enables it and deleting one disables it again.
     */
    private fun setupOtpWatcher() {
        number_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                otpVerify.isEnabled = (number_et.text.toString().isNotEmpty()
                        && number_et.text.length == otpLength)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //ignore
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //ignore
            }
        })
    }

    /**
     * Implemented by the host activity. Change-email requests report whether the address is the
     * primary one, flow completion follows a vault or primary-email update, and enrollment is
     * requested from the cancel dialog.
     */
    interface OnOtpFlowListener {
        fun onChangeEmailClicked(fromDeviceEmail: Boolean)
        fun onFlowCompleted()
        fun onEnrollmentRequested()
    }

    /**
     * Records an enrollment event for email, using id_onboarding when it is the stored primary
     * email and monitor_new_email otherwise.
     */
    private fun enrollEmail(email: String, status: String, message: String?, errorKey: String) {
        val state = DwsStateManager.getInstance(context)
        if (state.getPrimaryEmail() == email) {
            vaultViewModel.enrollEmail(email, "id_onboarding", status, message, errorKey)
        } else {
            vaultViewModel.enrollEmail(email, "monitor_new_email", status, message, errorKey)
        }
    }

    /**
     * The branch picks the type from the email argument, but both branches remove the status of
     * the address returned by getCurrentMailAddress.
     */
    private fun unenrollCurrentEmail(email: String) {
        val state = DwsStateManager.getInstance(context)
        if (state.getPrimaryEmail() == email) {
            val state1 = DwsStateManager.getInstance(context)
            vaultViewModel.removeEmailStatus(state1.getCurrentMailAddress(), "id_onboarding")
        } else {
            val state1 = DwsStateManager.getInstance(context)
            vaultViewModel.removeEmailStatus(state1.getCurrentMailAddress(), "monitor_new_email")
        }
    }


    /**
     * Shown when cancel is pressed outside the PII flow. The positive button clears the current
     * email's status and asks the host to start enrollment; the negative button adds no action.
     */
    private fun showEnrollDialog() {
        val dialogData = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        IdentityTwoCTADialog.newInstance(dialogData, object : ConfirmationDialogListener {
            override fun onNegativeClick() {
            }

            override fun onPositiveClick() {
                val state = DwsStateManager.getInstance(context)
                unenrollCurrentEmail(state.getCurrentMailAddress())
                listener?.onEnrollmentRequested()
            }
        }).show(childFragmentManager, tag)
    }

    /**
     * True only when the activity intent carries the pii_otp_trigger_action extra with the value
     * of pii_trigger. It is re-read on each call, so every branch sees the intent as it is at that
     * moment.
     */
    private fun isPiiOtpFlow(): Boolean {
        return (activity?.intent != null && requireActivity().intent.hasExtra(getString(R.string.pii_otp_trigger_action)) && activity?.intent!!.getStringExtra(
            getString(R.string.pii_otp_trigger_action)
        ) == getString(R.string.pii_trigger))
    }


    /**
     * Opens the OTP error activity with the code attached. For error 40073 the current activity is
     * finished first, and the error activity is still started afterwards.
     */
    private fun showOtpErrorScreen(errorCode: String) {
        progressDialog.dismiss()
        val intent = QuaveVexIntents.IDENTITY_OTP_ERROR_ACTIVITY.getIntentObj(activity)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("otp_error_code", errorCode)
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.log(tag, "Failure in otp validation, show error screen")
        }
        if (errorCode == "40073") {
            requireActivity().finish()
        }
        startActivity(intent)
    }

    /**
     * Opens the add-email error activity with the error code and the update-email trigger extra
     * attached.
     */
    private fun showAddEmailError(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("add_email_error_code", errorCode)
        intent.putExtra(getString(R.string.update_email_trigger_action), getString(R.string.update_email_flow))
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.log(tag, "Error in enroll or breach count api, show error screen")
        }
        startActivity(intent)
    }

    /**
     * Records a code request. The event type is plain password in the PII flow; otherwise it is
     * id_onboarding for the primary email and monitor_new_email for any other address.
     */
    private fun requestVerification(email: String, message: String, otp: String) {

        if (isPiiOtpFlow()) {
            viewModel.trackOtpRequest(email, "plain password", message, otp)
        } else {
            val state = DwsStateManager.getInstance(context)
            if (state.getPrimaryEmail() == email) {
                viewModel.trackOtpRequest(email, "id_onboarding", message, otp)
            } else {
                viewModel.trackOtpRequest(email, "monitor_new_email", message, otp)
            }
        }
    }

    /**
     * Makes the same event-type choice as requestVerification, applied to verification results.
     * VerifyOtpObserver passes the submitted code saved in otpCode.
     */
    private fun trackVerification(email: String, result: String, message: String, otp: String) {
        if (isPiiOtpFlow()) {
            viewModel.verifyOtp(email, "plain password", result, message, otp)
        } else {
            val state = DwsStateManager.getInstance(context)
            if (state.getPrimaryEmail() == email) {
                viewModel.verifyOtp(email, "id_onboarding", result, message, otp)
            } else {
                viewModel.verifyOtp(email, "monitor_new_email", result, message, otp)
            }
        }
    }

    /**
     * Used by both click listeners when no network is found. Pressing OK only logs, so the user
     * stays on this screen and must tap again.
     */
    private fun showNoInternetDialog() {
        val dialogItem = PrimaryDialogItem(
            getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
            getString(R.string.ok_string),
            R.drawable.ic_alert,
            requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
        )

        val alertDialog = PrimaryAlertDialog.newInstance(dialogItem, object : DialogCallback {
            override fun onOkClicked() {
                if (Logger.isLoggable(logTag(), Log.DEBUG)) {
                    Logger.log(logTag(), "No internet connection")
                }

            }
        })

        alertDialog.show(childFragmentManager, "Show no internet dialog")
    }

}
