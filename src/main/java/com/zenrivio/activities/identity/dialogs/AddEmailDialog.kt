/*
 * Collects an email address, checks it, and starts adding it to the vault as a monitored asset.
 * Each edit asks VaultViewModel whether the address is already added; a duplicate turns on the
 * error label and disables Save. Save checks connectivity and validity, stores the address and the
 * ADD_ASSET OTP flow in IdentityStorage, shows progress and observes addAsset. Success stores the
 * returned public id, then observes fetchAssets and opens OTP verification; an add error opens the
 * error screen with the response message. rootView must be inflated in onCreateDialog before
 * onCreateView reads it, and analytics events are sent at start, result, close and display.
 */
package com.zenrivio.activities.identity.dialogs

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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.StringFormatter
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class AddEmailDialog : BaseIdentityDialogFragment(), View.OnClickListener {
    /**
     * Used as the Logger tag for every debug line here and returned by getLogTag.
     */
    private val logTag = AddEmailDialog::class.java.simpleName
    private lateinit var rootView: View
    lateinit var emailEditText: EditText
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var moreViewModel: SettingsStoreViewModel

    private lateinit var closeAddEmailDialog: ImageView
    private lateinit var saveAddEmailButton: VZWTextView
    fun getLogTag(): String {
        return logTag
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // Inflates with no parent and keeps the view in rootView; onCreateView reads the lateinit
        // field, so it throws if this has not run first.
        rootView = inflater.inflate(R.layout.add_email_dialog, null)
        builder.setView(rootView)
        return builder.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each lookup is forced with !!, so a layout missing any of these ids fails here when the
        // view is created.
        emailEditText = rootView.findViewById<EditText>(R.id.emailEditText)!!
        saveAddEmailButton = rootView.findViewById<VZWTextView>(R.id.saveAddEmailButton)!!
        saveAddEmailButton.setOnClickListener(this)
        closeAddEmailDialog = rootView.findViewById<ImageView>(R.id.addEmailCloseIcon)!!
        closeAddEmailDialog.setOnClickListener(this)
        setupEmailWatcher()
        // ViewModelProvider(this) scopes both view models to this dialog fragment, so they live
        // only as long as this dialog instance.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        moreViewModel = ViewModelProvider(this).get(SettingsStoreViewModel::class.java)
        if (dialog != null) { // the dialog is not canceled by touches outside it
            dialog!!.setCanceledOnTouchOutside(false)
        }
        // Runs on every onCreateView, so the display event is sent once per view creation.
        reportDialogShown()
        return rootView
    }

    /**
     * Sets the regular font and attaches a watcher that, after every edit, hides the error label
     * and resets the normal background before re-running the duplicate check, so a stale error
     * never outlives the text that caused it.
     */
    private fun setupEmailWatcher() {
        emailEditText.typeface = FontLoader.getTypeface(activity, getString(R.string.vsm_regular_font))
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Uses the fragment's view, which is rootView once onCreateView has returned; the
                // !! throws if the label cannot be found.
                view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.GONE
                emailEditText.background = ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.search_box_background)
                updateEmailState(s)
            }
        })
    }

    /**
     * Passes the raw field text to isEmailAlreadyAdded on each edit. A match disables Save, shows
     * and announces the already-monitoring message and sets the red background. Anything else
     * enables Save, so removing one character from a known address turns Save back on.
     */
    private fun updateEmailState(editable: Editable?) {
        val isAssetAlreadyAdded = vaultViewModel.isEmailAlreadyAdded(editable.toString())
        if (isAssetAlreadyAdded){
            saveAddEmailButton.isEnabled = false
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.setText(R.string.already_monitoring_this_email)
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.VISIBLE
            emailEditText.background = ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.search_box_red_background)
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.announceForAccessibility(getString(R.string.already_monitoring_this_email))
        }else{
            saveAddEmailButton.isEnabled = true
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.GONE
        }
    }


    /**
     * A valid address hides the keyboard, stores the address and OTP flow, and starts the request.
     * An invalid one shows and announces the invalid-address message with a red background and
     * focuses the field. Nothing is sent in that case.
     */
    private fun saveEmail() {
        val email = StringFormatter.isValidEmail(emailEditText.text.toString())
        if (email) {
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.GONE
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(emailEditText.windowToken, 0)
            // Both values are written before the network call starts, so they are already stored
            // by the time any response arrives.
            IdentityStorage.getInstance(activity?.applicationContext).setCurrentMailAddress(emailEditText.text.toString())
            IdentityStorage.getInstance(activity?.applicationContext).setOtpFlow(OTPFlow.ADD_ASSET.value)
            // Progress stays visible until observeVaultAssets reports SUCCESS or ERROR, or
            // addAssetToVault reports ERROR.
            showProgress(getString(R.string.adding_email))
            addAssetToVault(emailEditText.text.toString())
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "email is valid call enroll api")
            }
        } else {
            // Show invalid email text and make announce for accessibility
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.VISIBLE
            // Refocusing with select-all lets the user retype the whole address in one step.
            emailEditText.requestFocus()
            emailEditText.setSelectAllOnFocus(true)
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.setText(R.string.idtp_invalid_email_address_text)
            emailEditText.background = ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.search_box_red_background)
            view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "email is invalid show the text and announce for accessibility")
            }
        }
    }

    /**
     * Save goes through the connectivity check before any validation. Close reports the current
     * text to analytics and dismisses without storing anything.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == R.id.saveAddEmailButton) { // Save the email address
            // Check for internet connectivity before saving the email address
            if (NetworkUtils.isNetworkAvailable(context)) {
                saveEmail()
            } else {
                // Show a dialog with no internet connectivity.
                showNoInternetDialog()
            }
        } else if (viewId == R.id.addEmailCloseIcon) {
            logAddEmailClose(emailEditText.text.toString())
            dismiss()
        }
    }

    /**
     * Logs the start event, then observes the LiveData returned by addAsset with this fragment as
     * lifecycle owner. IN_PROGRESS only logs. SUCCESS with null data does nothing, so progress
     * stays shown. ERROR hides progress, logs failure, then opens the error screen.
     */
    private fun addAssetToVault(pAssetValue: String) {
        logAddEmailStart(pAssetValue)
        vaultViewModel.addAsset(pAssetValue).observe(this, Observer { response: NetworkResponse<VaultService.AssetResponse> ->
            when (response.status) {
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "adding assets to vault in progress")
                    }
                }
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    val assetResponse = response.data as VaultService.AssetResponse?
                    if (assetResponse != null) {
                        IdentityStorage.getInstance(context).setAssetPublicId(assetResponse.publicId)
                        // Result fields on success are "success" three times; the error branch
                        // sends "failure", the message and "add_asset_error_screen" instead.
                        logAddEmailResult(pAssetValue, "success", "success", "success")
                        // Once the assets are added to vault, get the vault assets, then move to otp screen.
                        observeVaultAssets()
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.debug(logTag, "Add assets to vault success, now let's get the breach count for the user")
                        }
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    // Hide the progress dialog.
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "Add assets to vault failed, show error screen to retry")
                    }
                    hideProgress()
                    // toString() turns a null message into the text "null" for analytics.
                    logAddEmailResult(pAssetValue, "failure", response.message.toString(), "add_asset_error_screen")
                    showErrorScreen(response.message!!)
                }
            }
        })
    }

    /**
     * SUCCESS and ERROR both hide the progress and open the OTP screen, since the asset was
     * already added to the vault.
     */
    private fun observeVaultAssets() {
        // The response data is not read. Only completion matters, and either outcome leads to the
        // OTP screen.
        vaultViewModel.fetchAssets().observe(this, Observer { response: NetworkResponse<VaultService.GetAssetsResponse> ->
            when (response.status) {
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "getting assets from vault in progress")
                    }
                }
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "getting assets from vault success")
                    }
                    // Hide the progress dialog and show the otp screen.
                    hideProgress()
                    showOtpScreen()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "getting assets from vault failed")
                    }
                    hideProgress()
                    showOtpScreen()
                }
            }
        })
    }

    /**
     * Sends the error message in the "add_email_error_code" extra. SINGLE_TOP reuses the error
     * activity if it is already on top, and the dialog dismisses itself after starting it.
     */
    private fun showErrorScreen(pErrorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("add_email_error_code", pErrorCode)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Error in enroll or breach count api, show error screen")
        }
        startActivity(intent)
        dismiss()
    }

    private fun showOtpScreen() {
        val intent = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(activity)
        // CLEAR_TOP removes activities above an existing OTP verification activity, SINGLE_TOP
        // reuses that instance instead of creating another, and NO_ANIMATION suppresses the
        // transition.
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.flags = flags
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "email is yet to be validated show otp screen")
        }
        startActivity(intent)
        dismiss()
    }

    /**
     * The three tracking helpers send the same three fixed context strings with the typed address;
     * only the result helper adds outcome fields.
     */
    private fun logAddEmailStart(pAssetValue: String) {
        vaultViewModel.trackAddEmailStart(
            pAssetValue, "life_cycle", "monitor_new_email",
            "Identity-Add_Email_Pop_up"
        )
    }

    private fun logAddEmailResult(pAssetValue: String, result: String, resultType: String, resultInfo: String) {
        vaultViewModel.trackAddEmailResult(
            pAssetValue, "life_cycle", "monitor_new_email",
            "Identity-Add_Email_Pop_up", result, resultType, resultInfo
        )
    }

    private fun logAddEmailClose(pAssetValue: String) {
        vaultViewModel.trackAddEmailClose(
            pAssetValue, "life_cycle", "monitor_new_email",
            "Identity-Add_Email_Pop_up"
        )
    }

    /**
     * Shown through childFragmentManager under a fixed tag. Its dismiss callback only logs, so the
     * user must tap Save again once online.
     */
    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string), R.drawable.ic_alert,
                requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) { onNoInternetDialogDismissed() }.show(childFragmentManager, "Show no internet dialog")
    }

    private fun onNoInternetDialogDismissed() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "No internet connection")
        }
    }

    private fun reportDialogShown() {
        // A new ReportSessionImpl is built per call. The report is created and sent only when the
        // session reports itself enabled.
        val reportSession: ReportSession = ReportSessionImpl(activity)
        if (reportSession.isEnabled) {
            val message: Report = AnalyticsHelper.createReport(
                activity, "Identity-Add_Email_Pop_up", "",
                "popup",
                requireActivity().intent.getBooleanExtra("launched from messaging", false)
            )
            reportSession.send(message)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendAddEmailDialogEvent $message")
            }
        }
    }
}
