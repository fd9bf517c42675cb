/*
 * Collects an email address in a dialog, checks it for duplicates as the user types and for format
 * on save, then adds it to the vault and opens the OTP verification screen. onCreateDialog
 * inflates the layout into rootView, and onCreateView binds the views and view models from that
 * same view, so it depends on onCreateDialog having run first. A save click checks the network,
 * then submitEmail stores the email and OTP flow in DwsStateManager and calls addAssetToVault. A
 * successful add chains into observeVaultAssets, whose success opens OTP verification; an error in
 * either step opens an error activity. Analytics events are sent when the dialog opens, when the
 * add starts and ends, and when it is closed.
 */
package com.zenrivio.identity.ui.view.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.core.state.DwsStateManager
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.EmailValidator
import com.ixsarix.utils.QuaveVexIntents

class AddEmailDialog : BaseIdentityDialogFragment(), View.OnClickListener {

    /**
     * Set in onCreateDialog and reused as the fragment view in onCreateView; reading it before
     * onCreateDialog throws because it is lateinit.
     */
    private lateinit var rootView: View
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var storeViewModel: SettingsStoreViewModel
    val logTag: String = AddEmailDialog::class.java.simpleName


    private lateinit var saveAddEmailButton: VZWTextView
    lateinit var emailEditText: EditText
    private lateinit var closeAddEmailDialog: ImageView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The content view is attached to the AlertDialog here, so onCreateView returns a view the
        // dialog already holds instead of inflating a new one.
        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater

        // Inflated with a null parent, so layout params on the root of add_email_dialog are not
        // applied.
        rootView = inflater.inflate(R.layout.add_email_dialog, null)
        builder.setView(rootView)
        return builder.create()
    }


    /**
     * The inflater argument is ignored; every view is looked up in rootView. The view models are
     * assigned after the text watcher is attached, which works because the watcher reads
     * vaultViewModel only when the text changes.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        emailEditText = rootView.findViewById(R.id.emailEditText)
        saveAddEmailButton = rootView.findViewById(R.id.saveAddEmailButton)
        saveAddEmailButton.setOnClickListener(this)
        closeAddEmailDialog = rootView.findViewById(R.id.addEmailCloseIcon)
        closeAddEmailDialog.setOnClickListener(this)
        setupEmailField()
        // Scoped to this fragment, so both view models live only as long as the dialog fragment.
        var viewModelProvider = ViewModelProvider(this)
        vaultViewModel = viewModelProvider.get(VaultViewModel::class.java)
        storeViewModel = viewModelProvider.get(SettingsStoreViewModel::class.java)

        // Tapping outside does not close the dialog, so the close icon or Back are the ways out.
        dialog?.setCanceledOnTouchOutside(false)
        // Runs on every view creation, so recreating the view sends the popup report again.
        sendAddEmailDialogEvent()

        return rootView
    }

    private fun setupEmailField() {
        emailEditText.typeface = FontLoader.loadFont(activity, getString(R.string.vsm_regular_font))

        emailEditText.addTextChangedListener(object : TextWatcher {
            // Each edit first clears the error text and red outline, including a format error left
            // by submitEmail, and then re-runs the duplicate check, which may show the duplicate
            // error again.
            override fun afterTextChanged(s: Editable?) {

                requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility =
                    View.GONE
                emailEditText.background =
                    ContextCompat.getDrawable(
                        activity!!.applicationContext,
                        R.drawable.search_box_background
                    )
                checkDuplicateEmail(s)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Drives the save button: a duplicate disables it and shows the "already monitoring" error
     * with a red outline and a spoken announcement, and any other text enables it. This check does
     * not validate format; that happens only in submitEmail.
     */
    private fun checkDuplicateEmail(s: Editable?) {
        if (vaultViewModel.isDuplicate(s.toString())) {
            saveAddEmailButton.isEnabled = false
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)
                .setText(R.string.already_monitoring_this_email)
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility =
                View.VISIBLE
            emailEditText.background =
                ContextCompat.getDrawable(
                    activity!!.applicationContext,
                    R.drawable.search_box_red_background
                )
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)
                .announceForAccessibility(getString(R.string.already_monitoring_this_email))
        } else {
            saveAddEmailButton.isEnabled = true
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility =
                View.GONE
        }
    }

    /**
     * On valid input the email and OTP flow are written to DwsStateManager before the request
     * starts, and progress is shown until addAssetToVault or observeVaultAssets dismisses it. On
     * invalid input nothing is sent and the field shows an error.
     */
    private fun submitEmail() {
        //validate email

        if (EmailValidator.isValid(emailEditText.text.toString())) {
            //valid email text
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility =
                View.GONE
            //hide keyboard
            val keyBoard =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (keyBoard != null) {
                keyBoard.hideSoftInputFromWindow(emailEditText.windowToken, 0)
            }



            // Stored in shared state before the add request is made, so the value is set whether
            // the request later succeeds or fails.
            DwsStateManager.getInstance(activity?.applicationContext).email =
                emailEditText.text.toString()
            DwsStateManager.getInstance(activity?.applicationContext).otpFlow =
                OTPFlow.ADD_ASSET.value
            val progressMessage = getString(R.string.adding_email)
            showProgress(progressMessage)
            addAssetToVault(emailEditText.text.toString())

            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "email is valid call enroll api")
            }


        } else {
            //show error message with red outline
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility =
                View.VISIBLE
            // Focusing with select-all on focus lets the user retype the rejected address
            // directly.
            emailEditText.requestFocus()
            emailEditText.setSelectAllOnFocus(true)
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)
                .setText(R.string.idtp_invalid_email_address_text)
            emailEditText.background =
                ContextCompat.getDrawable(
                    activity!!.applicationContext,
                    R.drawable.search_box_red_background
                )
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)
                .announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(
                    logTag,
                    "email is invalid show the text and announce for accessibility"
                )
            }
        }
    }

    /**
     * v!! throws if a null view is passed. The save path checks connectivity first, and without a
     * network only the no-internet dialog appears, so no request or progress is started.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.saveAddEmailButton) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                submitEmail()
            } else {
                showNoInternetDialog()
            }
        } else if (v.id == R.id.addEmailCloseIcon) {
            // The close event is tracked with whatever text is in the field, even if it is empty
            // or invalid.
            trackCloseEvent(emailEditText.text.toString())
            dismiss()
        }
    }

    /**
     * Observes the add result with this fragment as lifecycle owner, so updates stop once the
     * fragment is destroyed. Only a non-null payload on SUCCESS moves the flow on; IN_PROGRESS and
     * unlisted statuses only log or do nothing.
     */
    private fun addAssetToVault(email: String) {
        trackAddAssetStart(email)
        vaultViewModel.addAsset(email).observe(this, { response ->
            when (response.status) {

                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.log(logTag, "adding assets to vault in progress")
                    }
                }

                NetworkResponse.NetworkStatus.SUCCESS -> {
                    response.data?.let {
                        // The publicId from the add response is kept in shared state before the
                        // asset list is fetched.
                        DwsStateManager.getInstance(context).publicId = it.publicId
                        sendAssetEvent(email, "success","success","success")
                        observeVaultAssets()
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.log(
                                logTag,
                                "Add assets to vault success, now let's get the breach count for the user"
                            )
                        }
                    }
                }

                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.log(
                            logTag,
                            "Add assets to vault failed, show error screen to retry"
                        )
                    }
                    // Progress is dismissed before the error screen opens, so the spinner does not
                    // stay over the next screen.
                    dismissProgress()
                    sendAssetEvent(
                        email, "failure", response.message.toString(),"add_asset_error_screen"
                    )
                    // Throws if the error response has no message, unlike the asset-list error
                    // path, which turns a null message into text with toString.
                    startErrorActivity(response.message!!)
                }


                else -> {

                }
            }
        })
    }

    /**
     * Second step after a successful add: it fetches the vault assets, and only after that
     * succeeds is progress dismissed and OTP verification opened.
     */
    private fun observeVaultAssets() {
        vaultViewModel.getAssets().observe(this, { response ->
            when (response.status) {

                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.log(logTag, "getting assets from vault in progress")
                    }
                }

                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.log(logTag, "getting assets from vault success")
                    }
                    dismissProgress()
                    openOtpVerification()
                }

                // Dismisses progress and shows the error screen.
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.log(logTag, "getting assets from vault failed")
                    }
                    dismissProgress()
                    startErrorActivity(response.message.toString())
                }

                else -> {

                }
            }
        })
    }


    /**
     * The response message is passed under the "add_email_error_code" extra. SINGLE_TOP reuses the
     * error activity if it is already on top, and the dialog dismisses itself after launching it.
     */
    private fun startErrorActivity(message: String) {
        val errorIntent: Intent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        errorIntent.setFlags(
            Intent.FLAG_ACTIVITY_NO_ANIMATION or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        errorIntent.putExtra("add_email_error_code", message)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "Error in enroll or breach count api, show error screen")
        }
        startActivity(errorIntent)
        dismiss()
    }

    /**
     * CLEAR_TOP plus SINGLE_TOP brings back an existing OTP activity in the task and clears the
     * activities above it rather than stacking a new copy; the dialog is then dismissed.
     */
    private fun openOtpVerification() {
        val otpScreenIntent: Intent = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(activity)
            .setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "email is yet to be validated show otp screen")
        }
        startActivity(otpScreenIntent)
        dismiss()
    }

    /**
     * trackAddAssetStart, sendAssetEvent and trackCloseEvent all pass the same three fixed labels,
     * so events from this dialog share one grouping.
     */
    private fun trackAddAssetStart(email: String) {
        vaultViewModel.trackAssetStart(
            email, "ids_additional_protection",
            "monitor_new_email", "Identity-Add_Email_Pop_up"
        )
    }

    /**
     * Called with "success" for all three result fields on success, and on error with "failure",
     * the error message and the error screen name.
     */
    private fun sendAssetEvent(
        email: String, status: String, statusDetails: String,
        screen: String
    ) {
        vaultViewModel.trackAssetResult(
            email, "ids_additional_protection",
            "monitor_new_email", "Identity-Add_Email_Pop_up",
            status, statusDetails, screen
        )
    }

    private fun trackCloseEvent(email: String) {
        vaultViewModel.trackCloseEvent(
            email, "ids_additional_protection",
            "monitor_new_email", "Identity-Add_Email_Pop_up"
        )
    }

    /**
     * Shown through childFragmentManager so it is tied to this dialog; confirming only logs and
     * does not retry the save.
     */
    private fun showNoInternetDialog() {
        val alertMessage = getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection)
        val positiveText = getString(R.string.ok_string)
        val dialog =
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                alertMessage,
                positiveText, R.drawable.ic_alert, activity!!.resources
                    .getColor(R.color.text_emphatic_on_dark)
            ), object : DialogCallback {
                override fun onConfirm() {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.log(logTag, "No internet connection")
                    }
                }
            }
        )
        dialog.show(childFragmentManager, "Show no internet dialog")
    }

    private fun sendAddEmailDialogEvent() {
        val reportSender: ReportSession = ReportSessionImpl(activity)
        // The report is built and sent only when the report session is enabled.
        if (reportSender.isEnabled) {
            // The flag is read from the hosting activity's intent and defaults to false when the
            // extra is absent.
            val fromMessaging: Boolean = activity!!.intent.getBooleanExtra("launched from messaging", false)
            val report = AnalyticsHelper.createReport(
                activity,
                "Identity-Add_Email_Pop_up", "",
                "popup", fromMessaging
            )
            reportSender.send(report)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "sendAddEmailDialogEvent $report")
            }
        }
    }


    /**
     * Only calls super, so view cleanup follows the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
