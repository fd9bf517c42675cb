/*
 * Runs the phone one-time-code verification screen: it shows where the code was sent, takes a
 * six-digit code, and lets the user resend or verify it. onViewCreated reads the phone number,
 * label and transaction id that show() packed into the arguments. It then wires the buttons,
 * subscribes to request and verify results, and starts a 30-second resend countdown. Resends go
 * through OTPViewModel and verification goes through AssetViewModel.addAsset, and both results are
 * observed through delegates built on those view models. A result either updates this screen
 * (invalid code, locked state, restarted timer), opens a separate error activity, or is passed to
 * the host activity through VerificationListener.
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
import com.zenrivio.identity.ui.data.OTPErrorCodes
import com.zenrivio.identity.ui.util.ViewVisibilityHelper
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.zenrivio.identity.utils.storage.OtpRulesStorage
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.quavevex.suite.databinding.FragmentDwPhoneOtpVerificationBinding
import dagger.android.support.AndroidSupportInjection
import java.util.Date
import javax.inject.Inject

/**
 * Holds the phone, transaction and code state for one verification attempt. The host activity must
 * implement VerificationListener for the verified and change-email outcomes to reach anything,
 * because listener stays null otherwise.
 */
class DWPhoneOTPVerificationFragment : BaseIdentityFragment() {

    companion object {

        /**
         * Packs the arguments under the same keys that onViewCreated and the resend handler read
         * back, then replaces whatever fragment occupies containerId. commit() is asynchronous, so
         * the fragment is not yet attached when this returns.
         */
        fun show(
            containerId: Int,
            fragmentManager: FragmentManager,
            phone: String,
            label: String,
            transactionId: String,
            flow: String,
        ) {
            val data = Bundle().apply {
                putString("key_phone_number", phone)
                putString("key_label", label)
                putString("transaction_id", transactionId)
                putString("key_flow",
                    flow)

            }
            val fragment = DWPhoneOTPVerificationFragment().apply {
                arguments = data

            }
            fragmentManager.beginTransaction().replace(containerId, fragment).commit()
        }

    }

    /**
     * Filled by AndroidSupportInjection in onCreate. The lazy view models below must not be
     * touched before that, or this lateinit throws.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private val TAG: String = DWPhoneOTPVerificationFragment::class.java.name
    /**
     * Both view models are scoped to this fragment through ViewModelProvider(this). Lazy creation
     * defers the factory lookup until first use, which happens after injection.
     */
    private val otpViewModel by lazy {
        ViewModelProvider(this,
            viewModelFactory).get(OTPViewModel::class.java)
    }

    private val assetViewModel by lazy {
        ViewModelProvider(this,
            viewModelFactory).get(AssetViewModel::class.java)
    }

    /**
     * Per-number rules store created in onViewCreated. It gates verify attempts through
     * isWithinLimit and records success through markVerified.
     */
    private lateinit var dwmOTPRules: OtpRulesStorage
    private lateinit var otpEmail: String

    /**
     * The empty defaults are replaced from the arguments in onViewCreated, and a missing argument
     * stays an empty string rather than null.
     */
    private var phoneNumber = ""
    private var transactionId = ""
    /**
     * Set only when verify is pressed with a full-length code, so the result observers log the
     * code that was actually sent.
     */
    private var otpCode = ""
    private var label = ""
    /**
     * Exact code length the verify button requires; both the text watcher and the click handler
     * compare against it.
     */
    private val otpLength = 6
    /**
     * True from the first tick until onFinish. startCountdown and onDestroy use it to decide
     * whether a running timer must be cancelled.
     */
    private var timerActive = false
    /**
     * A 30 000 ms total with 1 000 ms ticks gives about 30 updates of the mm:ss label before
     * resend is re-enabled.
     */
    private val timerDurationMillis = 30000L
    private val timerIntervalMillis = 1000L
    private lateinit var progressDialog2: EnrollProgressDialog
    private var countDownTimer: CountDownTimer? = null
    private var listener: VerificationListener? = null
    private lateinit var binding: FragmentDwPhoneOtpVerificationBinding
    // Time of the last OTP request, used for the resend cooldown
    private var lastRequestTime: Long = 0
    /**
     * Both delegates take requireActivity(), so their first access must happen while the fragment
     * is attached. The observer setup in onViewCreated is that first access.
     */
    private val dwAssetDelegate by lazy {
        AdditionalElementsViewModel(requireActivity(), assetViewModel)
    }



    private val dwAssetOtpDelegate by lazy {
        AssetOtpDelegate(requireActivity(), otpViewModel)
    }

    /**
     * A host that does not implement VerificationListener is accepted silently, and every
     * listener?. call then does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is VerificationListener) {
            listener = context
        }
    }

    /**
     * Injection must run before any view model is created, because the lazy properties read
     * viewModelFactory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
        otpEmail = IdentityStorage.getInstance(context).currentMailAddress

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentDwPhoneOtpVerificationBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup runs only when the hosting activity and its application are present. Otherwise the
        // screen stays unwired and no timer starts.
        activity?.application?.also {

            dwmOTPRules = OtpRulesStorage(requireContext())
            val phoneValue = arguments?.getString("key_phone_number") ?: ""
            val transactionIdValue = arguments?.getString("transaction_id") ?: ""
            val labelValue = arguments?.getString("key_label") ?: ""

            progressDialog2 = EnrollProgressDialog(context)
            phoneNumber = phoneValue
            transactionId = transactionIdValue
            Logger.log(
                TAG,
                "TransactionId from oncreate - $transactionId",)
            label = labelValue
            // A leading + is prepended, so an argument of 1234567890 is shown as +1234567890.
            // buildDescription also reconfigures the cancel button and hides containers as a side
            // effect.
            val message = Html.fromHtml(buildDescription("+$phoneValue"))
            requireView().findViewById<VZWTextView>(R.id.desc)!!.text = message

            // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed,
            // not when the fragment is.
            setupChangeEmailButton()
            observeOtpRequest()
            observeOtpVerify()
            setupOtpTextWatcher()
            setupResendButton()
            setupVerifyButton(phoneNumber)
            // Starting the timer here keeps resend disabled for the first 30 seconds after the
            // screen opens, before any resend has been made.
            startCountdown()


        }
    }

    /**
     * A success restarts the 30-second countdown, so each successful resend disables the resend
     * button again. Failure codes are compared as strings: the over-use code switches this screen
     * to its locked state, and any other code opens the error activity.
     */
    private fun observeOtpRequest() {
        dwAssetOtpDelegate.observeRequestOtp(viewLifecycleOwner, { _ ->
            hideProgress()
            startCountdown()

            dwAssetOtpDelegate.logRequestOtp(phoneNumber,
                "",
                "",
                transactionId,
                "Identity-Verification_Page",
                "monitor_new_phone")
            Logger.log(TAG,"TransactionId with resend otp - $transactionId")
            Logger.log(TAG,"resend otp success")
        }, { errorCode ->
            hideProgress()

            val errorDesc = errorCode.toString()
            dwAssetOtpDelegate.logRequestOtp(phoneNumber,
                "",
                errorDesc,
                "",
                "Identity-Verification_Page",
                "monitor_new_phone"
            )
            if (errorDesc == OTPErrorCodes.OTP_OVER_USER_CODE.errorCode) {
                showLockedState()
            } else {
                showOtpErrorScreen(errorDesc.toString())
            }
            Logger.log(TAG,"resend otp failed $errorDesc")
        }, AssetType.PHONE,
            false)
    }

    /**
     * Handles the result of the addAsset call made by the verify button. On success the number is
     * marked verified in dwmOTPRules before the host is told, so the store is updated even when no
     * listener is attached. A failure code of "400" counts as a wrong code and stays inline; every
     * other code leaves for the error activity.
     */
    private fun observeOtpVerify() {
        dwAssetDelegate.observeVerifyOtp(viewLifecycleOwner,
            { response ->
                hideProgress()
                Logger.log(TAG,"verify otp successful")
                // A null status in the response is reported as "enabled".
                dwAssetDelegate.trackVerification(AssetType.PHONE.value,
                    "monitor_new_phone",
                    getString(
                        R.string.add_phone_number),
                    response.assetId,
                    response.attributes.status ?: "enabled",
                    phoneNumber)
                dwAssetOtpDelegate.logVerify(phoneNumber,
                    otpCode,
                    "",
                    transactionId,
                    "otp_verify",
                    "monitor_new_phone",
                    AssetType.PHONE.value,
                    response.assetId)

                dwAssetOtpDelegate.logResult(phoneNumber,
                    "monitor_new_phone",
                    "success",
                    "")
                dwmOTPRules.markVerified(phoneNumber)
                listener?.onVerified()

            }, { errorCode ->
                hideProgress()
                dwAssetDelegate.trackFailure(AssetType.PHONE.value,
                    "monitor_new_phone",
                    getString(
                        R.string.add_phone_number),
                    errorCode,
                    phoneNumber)

                dwAssetOtpDelegate.logVerify(phoneNumber,
                    otpCode,
                    errorCode,
                    transactionId,
                    "otp_verify",
                    "monitor_new_phone",
                    AssetType.PHONE.value,
                    "")
                dwAssetOtpDelegate.logResult(phoneNumber,
                    "monitor_new_phone",
                    "failure",
                    errorCode)
                // For example, "400" reddens the input and disables verify until the text watcher
                // sees six characters again, while "500" opens the error screen.
                if (errorCode == "400") {
                    showInvalidCodeError()

                } else {

                    showOtpErrorScreen(errorCode)
                }
                Logger.log(TAG,"verify otp failed $errorCode")
            })
    }

    /**
     * The error code reaches the error activity as the otp_error_code extra. For the over-use code
     * the hosting activity is finished first, so it is not left underneath the error screen;
     * startActivity is still called afterwards.
     */
    private fun showOtpErrorScreen(error: String) {
        hideProgress()
        val intent =
            QuaveVexIntents.IDENTITY_OTP_ERROR_ACTIVITY.getIntentObj(activity as Context?)
        // SINGLE_TOP reuses an error activity already on top instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("otp_error_code",
            error)
        Logger.log(TAG,"Failure in otp validation, show error screen")
        if (error == OTPErrorCodes.OTP_OVER_USER_CODE.errorCode) {
            requireActivity().finish()
        }
        startActivity(intent)

    }

    /**
     * Verify is disabled here and is re-enabled only by the text watcher, on the next edit that
     * leaves exactly six characters.
     */
    private fun showInvalidCodeError() {
        hideProgress()
        requireView().findViewById<EditText>(R.id.number_et)!!.setBackgroundResource(R.drawable.search_box_red_background)
        requireView().findViewById<VZWTextView>(R.id.number_error_msg)!!.text =
            getString(
            R.string.dw_email_verification_invalid_code)
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.isEnabled = false
        ViewVisibilityHelper.setVisible(true, requireView().findViewById<View>(R.id.number_error_msg)!!)
    }

    private fun setupChangeEmailButton() {
        requireView().findViewById<VZWTextView>(R.id.change_email)!!.setOnClickListener {

            listener?.onChangeEmail()
        }
    }

    /**
     * Enables verify only when the field holds exactly otpLength characters. "12345" leaves it
     * disabled, "123456" enables it, and "1234567" disables it again.
     */
    private fun setupOtpTextWatcher() {
        requireView().findViewById<EditText>(R.id.number_et)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.isEnabled =
                    requireView().findViewById<EditText>(R.id.number_et)!!.text.toString().isNotEmpty() && requireView().findViewById<EditText>(R.id.number_et)!!.text.length == otpLength
            }
        })
    }

    /**
     * Without connectivity no request is made and only a dialog is shown. The flow argument is
     * read fresh from the arguments on every click.
     */
    private fun setupResendButton() {
        binding.resendOtp.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(context)) {
                val flow = arguments?.getString("key_flow") ?: ""
                requestOtpWithCooldown(flow)
            } else {
                showNoInternetDialog()
            }
        }
    }

    /**
     * Both branches send the identical request; the only difference is that the expired-cooldown
     * branch stamps lastRequestTime. Because lastRequestTime starts at 0, the first resend always
     * takes that branch. For the next 20 minutes later resends go through requestOtp, which does
     * not move the stamp.
     */
    private fun requestOtpWithCooldown(flow: String) = if (isCooldownExpired()) requestOtpNow()
    else requestOtp(flow)

    private fun requestOtpNow() {
        lastRequestTime = System.currentTimeMillis()
        otpViewModel.requestOtp(AssetType.PHONE, phoneNumber, null, transactionId)
    }


    private fun requestOtp(flow: String) {

        otpViewModel.requestOtp(AssetType.PHONE, phoneNumber, null, transactionId)

    }

    /**
     * 20 * 60 * 1000 = 1 200 000 ms, so a request stamped at time t passes this check again from t
     * + 1 200 000 onward.
     */
    private fun isCooldownExpired() = System.currentTimeMillis() - lastRequestTime >= 20 * 60 * 1000

    /**
     * Chooses the description text and, as a side effect, what the cancel button does. In the PII
     * flow cancel finishes the activity and the secondary description is hidden; otherwise cancel
     * asks for confirmation through showChangeEmailDialog. The change-email container is hidden in
     * both cases. This must run after the view exists because it calls requireView().
     */
    private fun buildDescription(phoneNo: String): String {

        val isPIIFlow : Boolean = isPiiTriggered()
        return if (isPIIFlow) {
            requireView().findViewById<RelativeLayout>(R.id.change_email_container)!!.visibility = View.GONE
            requireView().findViewById<VZWTextView>(R.id.desc1)!!.visibility = View.GONE
            requireView().findViewById<VZWTextView>(R.id.cancel)!!.setOnClickListener{
                activity?.finish()
            }
            // getString substitutes the phone string into the resource, and the caller then parses
            // the result as HTML.
            val message = getString(R.string.dw_pii_verification_desc, phoneNo)
            String.format(message)
        } else {
            requireView().findViewById<RelativeLayout>(R.id.change_email_container)!!.visibility = View.GONE
            requireView().findViewById<VZWTextView>(R.id.cancel)!!.setOnClickListener{
                showChangeEmailDialog()
            }
            val message = getString(R.string.dw_email_verification_desc, phoneNo)
            String.format(message)
        }
    }

    /**
     * True only when the host activity's intent carries the pii_otp_trigger_action extra with
     * exactly the pii_trigger value; a missing extra or any other value means the normal flow.
     * Both the key and the expected value come from string resources.
     */
    private fun isPiiTriggered(): Boolean {

        if (activity?.intent != null) {
            val intent = requireActivity().intent
            if(intent.hasExtra(getString(R.string.pii_otp_trigger_action)) &&
                    intent.getStringExtra(getString(R.string.pii_otp_trigger_action)) == getString(R.string.pii_trigger))
                return true
        }

        return false
    }

    /**
     * Only the primary button acts: it logs the decline and asks the host to switch to changing
     * the address. The secondary callback is empty.
     */
    private fun showChangeEmailDialog() {
        val dialog = IdentityTwoCTADialog.newInstance(
            ConfirmationDialogData(getString(R.string.enroll_dialog_title),
                getString(R.string.enroll_dialog_content_phone_asset),
                getString(R.string.ok_lets_do_it),
                getString(R.string.no_cancel)
            ), object : ConfirmationListener2 {
                override fun onSecondaryButtonClick() {
                }

                override fun onPrimaryButtonClick() {
                    dwAssetOtpDelegate.logDecline(phoneNumber, "monitor_new_phone")
                    listener?.onEmailChangeConfirmed()
                }
            })

        dialog.show(childFragmentManager, TAG)
    }

    /**
     * The dialog's callback only logs, so closing it leaves the screen as it was.
     */
    private fun showNoInternetDialog() {
        val builder = PrimaryAlertDialog.newInstance(PrimaryDialogItem(getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
            getString(R.string.ok_string),
            R.drawable.ic_alert,
            requireActivity().getResources().getColor(R.color.text_emphatic_on_dark))) {
            Logger.log(TAG,"No internet connection")
        }
        builder.show(childFragmentManager, "Show no internet dialog")
    }

    /**
     * The checks run in a fixed order: connectivity, then the per-number attempt limit, then code
     * length. A number over its limit goes straight to the error screen with OTP_VERIFY_OVERUSE,
     * and no request is sent. The parameter carries the same value as the phoneNumber field.
     */
    private fun setupVerifyButton(phoneNumber: String) {
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.setOnClickListener {
           if(NetworkUtils.isNetworkAvailable(context)) {
               if (!dwmOTPRules.isWithinLimit(phoneNumber)) {
                   showOtpErrorScreen("OTP_VERIFY_OVERUSE")
                   return@setOnClickListener
               }
               if (requireView().findViewById<EditText>(R.id.number_et)!!.text.toString().isNotEmpty() && requireView().findViewById<EditText>(R.id.number_et)!!.text.length == otpLength) {
                   // Stored before the request so the verify observer logs the code that was
                   // submitted.
                   otpCode = requireView().findViewById<EditText>(R.id.number_et)!!.text.toString()
                   showProgress(getString(R.string.dw_request_otp))
                   Logger.log(TAG,"TransactionId from verify otp- $transactionId")
                   dwAssetOtpDelegate.logRequest(phoneNumber, "monitor_new_phone")
                   // Verification is done by adding the phone asset with the code. The result
                   // comes back through observeOtpVerify, which hides the progress shown just
                   // above.
                   assetViewModel.addAsset(AssetType.PHONE,
                       phoneNumber,
                       IdentityStorage.getInstance(context).uniqueId,
                       label,
                       null,
                       null,
                       transactionId,
                       otpCode)
               } else {
                   showEmptyOtpError()
               }
           } else {
               showNoInternetDialog()
           }
        }
    }

    /**
     * Unlike showInvalidCodeError, this leaves the verify button's enabled state unchanged.
     */
    private fun showEmptyOtpError() {
        requireView().findViewById<EditText>(R.id.number_et)!!.background =
            resources.getDrawable(R.drawable.search_box_red_background)
        requireView().findViewById<VZWTextView>(R.id.number_error_msg)!!.text =
            getString(
            R.string.otp_please_enter_code)
        ViewVisibilityHelper.setVisible(true, requireView().findViewById<View>(R.id.number_error_msg)!!)
    }

    /**
     * Locks the screen: input and verify are disabled and the resend container is hidden, and
     * nothing in this fragment re-enables them.
     */
    private fun showLockedState() {
        applyLockedUi()
    }

    private fun applyLockedUi() {
        requireView().findViewById<VZWTextView>(R.id.otpErrorTryAgain)!!.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.errorDivider)!!.visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.resendOtp_container)!!.visibility = View.GONE
        requireView().findViewById<VZWTextView>(R.id.codeWaitTime)!!.text =
            getString(R.string.dw_email_verification_error_text)
        requireView().findViewById<EditText>(R.id.number_et)!!.isEnabled = false
        requireView().findViewById<VZWTextView>(R.id.otpVerify)!!.isEnabled = false
    }

    /**
     * A running timer is cancelled before a new one is created. A resend therefore restarts the
     * countdown from 30 seconds instead of leaving two timers that both write codeWaitTime.
     */
    private fun startCountdown() {
        val date: Date = Date()
        date.time = timerDurationMillis
        ViewVisibilityHelper.setVisible(
            true, requireView().findViewById<View>(R.id.codeWaitTime)!!
        )
        if (timerActive) {
            countDownTimer?.cancel()
        }
        countDownTimer =
            object : CountDownTimer(timerDurationMillis,
                timerIntervalMillis) {
                // For example, millisUntilFinished of 29 400 gives 0 minutes and 29 seconds, shown
                // as 00:29. The label is rebuilt on every tick as plain prefix text, the bold
                // time, then the bold suffix.
                override fun onTick(millisUntilFinished: Long) {
                    timerActive = true

                        binding.resendOtp.setEnabled(false)
                    context?.let { binding.resendOtp.setTextColor(it.resources.getColor(R.color.text_disable_color)) }


                    date.time = millisUntilFinished
                    val minutes = millisUntilFinished / 60000
                    val seconds = millisUntilFinished / 1000 % 60

                    val timerDuration = String.format("%02d:%02d", minutes, seconds)
                    Logger.log(TAG,"TIMER : $timerDuration")

                    // Display the timer and disable resend option
                    var sb: SpannableStringBuilder =
                        SpannableStringBuilder().append(getString(R.string.dw_email_verification_time))
                    var start = sb.length
                    sb.append(timerDuration)
                    // INCLUSIVE_EXCLUSIVE makes text inserted at the start of the span bold but
                    // leaves text appended at its end unstyled. The next append therefore begins
                    // plain until its own span is set.
                    sb.setSpan(StyleSpan(Typeface.BOLD),
                        start,
                        sb.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    start = sb.length
                    sb.append(getString(R.string.dw_email_verification_time_counter))
                    sb.setSpan(StyleSpan(Typeface.BOLD),
                        start,
                        sb.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    binding.codeWaitTime.setText(sb)
                }

                // Re-enables resend and restores its colour, falling back to Color.BLACK when the
                // fragment has no context.
                override fun onFinish() {
                    timerActive = false
                    binding.resendOtp.setEnabled(true)
                    binding.resendOtp.setTextColor(context?.resources?.getColor(R.color.black) ?:
                    Color.BLACK)
                    binding.codeWaitTime.setText(getString(R.string.dw_email_verification_time_retry))

                    // Display the retry option

                }
            }.start()
    }

    /**
     * Cancelling stops further ticks from writing to the binding after the fragment is gone. A
     * timer that has already finished is skipped because timerActive is false.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (countDownTimer != null && timerActive) {
            Logger.log(TAG,"cancelling the countdown ")
            countDownTimer!!.cancel()

        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach. onVerified follows a successful
     * verify, onChangeEmail comes from the change-email link, and onEmailChangeConfirmed comes
     * from the dialog's primary button.
     */
    interface VerificationListener {

        fun onVerified()

        fun onChangeEmail()

        fun onEmailChangeConfirmed()
    }

}
