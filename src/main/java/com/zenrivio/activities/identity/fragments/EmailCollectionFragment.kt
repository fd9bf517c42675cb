/*
 * Collects an email address and drives it through identity enrollment, vault asset update and
 * breach-count lookup, then hands off to a result or error activity. A continue click checks
 * connectivity, then either passes basic-scan enrollment to IdentityDelegate or runs submitEmail,
 * which chooses enroll, update or a direct breach check by comparing the input with the stored
 * primary email. Each network step returns LiveData whose observer starts the next step: a
 * successful enroll, or a successful asset update followed by a settings-store update, ends in
 * checkBreachCount. IdentityStorage is shared state that is read and written throughout, and the
 * progress dialog shown at submit is dismissed by whichever screen-launch method ends the flow.
 * Analytics labels depend on whether the host activity was started from registration.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmetor.analytics.api.Track
import com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity
import com.zenrivio.activities.identity.delegate.DarkWebBasicScan
import com.zenrivio.activities.identity.delegate.IdentityDelegate
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.IntentFactory
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.data.room.RoomViewModel
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.partner.web.ui.BaseFragment
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.settings.VerizonSettings
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWButton
import com.ixsarix.utils.StringFormatter
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * Handles both its buttons through the single onClick below, and registers itself as their
 * listener in initViews.
 */
class EmailCollectionFragment : BaseFragment(), View.OnClickListener {

    private lateinit var emailEditText: EditText
    private lateinit var invalidEmailAddress: TextView
    private lateinit var letsCheckButton: VZWButton
    private lateinit var notNowButton: VZWButton
    private lateinit var emailSubText: TextView
    /**
     * The fully qualified class name serves as the Logger tag and as the fragment tag when the
     * two-button dialog is shown.
     */
    val logTag: String = EmailCollectionFragment::class.java.name
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var settingsStoreViewModel: SettingsStoreViewModel
    private lateinit var roomViewModel: RoomViewModel
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var darkWebBasicScan: DarkWebBasicScan
    /**
     * A single instance is created in onCreate, shown by submitEmail or submitEnrollment, and
     * dismissed by the showEnrollErrorScreen, showBreachCountScreen, showBreachErrorScreen and
     * showEditEmailError methods.
     */
    private lateinit var identityEnrollProgressDialog: EnrollProgressDialog
    private lateinit var identityDelegate: IdentityDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each ViewModel is scoped to this fragment through ViewModelProvider(this), so it
        // survives this fragment's configuration changes but is not shared with the host activity.
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        roomViewModel = ViewModelProvider(this).get(RoomViewModel::class.java)
        settingsStoreViewModel = ViewModelProvider(this).get(SettingsStoreViewModel::class.java)
        // The scan helper and progress dialog are built from the fragment's context, which is
        // available here because onCreate runs after the fragment is attached.
        darkWebBasicScan =
            DarkWebBasicScan(VerizonSettings.getInstance(context))
        identityEnrollProgressDialog =
            EnrollProgressDialog(
                context
            )
        // The delegate receives the same progress dialog and scan helper as this fragment, so
        // basic-scan enrollment through it works with the dialog that submitEnrollment shows.
        identityDelegate =
            IdentityDelegate(
                requireActivity(),
                identityEnrollProgressDialog,
                darkWebBasicScan,
                vaultViewModel
            )
        // ADJUST_PAN pans the window so the focused email field stays above the soft keyboard,
        // instead of resizing the layout.
        if (activity != null) {
            requireActivity().window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view: View = inflater.inflate(R.layout.email_entry, container, false);
        initViews(view)
        return view
    }

    /**
     * Every lateinit view field except emailSubText is assigned here, so this must run before any
     * click or text callback can use them.
     */
    private fun initViews(views: View) {
        emailEditText = views.findViewById<EditText>(R.id.email_editText)!!
        invalidEmailAddress = views.findViewById<TextView>(R.id.invalid_email_address)!!
        notNowButton = views.findViewById<VZWButton>(R.id.enrollNotnow)!!
        letsCheckButton = views.findViewById<VZWButton>(R.id.enrollOrContinue)!!
        letsCheckButton.setOnClickListener(this)
        // The watcher is attached before the stored primary email is filled in below, so that
        // setText also fires afterTextChanged and resets the field to its normal look.
        setupEmailWatcher()

        sendIdentityEnrollmentScreenEvent()

        Logger.d(logTag, "email collection init")

        // In basic-scan mode both buttons get weight 1.0 so they split the row equally, the
        // not-now button becomes visible and clickable, the subtitle is replaced, and the field is
        // left empty. In other modes the stored primary email is prefilled, so resubmitting it
        // unchanged goes straight to the breach check in submitEmail.
        if (darkWebBasicScan.isBasicScan(requireContext())) {
            var weightLayoutParam = notNowButton.layoutParams as LinearLayout.LayoutParams
            weightLayoutParam.weight = 1.0f
            notNowButton.layoutParams = weightLayoutParam
            notNowButton.setVisibility(View.VISIBLE)
            weightLayoutParam = letsCheckButton.layoutParams as LinearLayout.LayoutParams
            weightLayoutParam.weight = 1.0f
            letsCheckButton.layoutParams = weightLayoutParam
            // emailSubText is assigned only in this branch, and nothing else in this fragment
            // reads it.
            emailSubText = views.findViewById<TextView>(R.id.emailSubText)!!
            emailSubText.setText(R.string.basic_scan_whats_new_sub_text)
            notNowButton.setOnClickListener(this)
        } else {
            emailEditText.setText(
                IdentityStorage.getInstance(context)
                    .getPrimaryEmail()
            )
        }
        // Not-now is also shown when both intent extras are true, but here the button weights are
        // left as the layout defines them.
        if (isFromOtpVerification() && isFromCatalog()) {
            notNowButton.setVisibility(View.VISIBLE)
            notNowButton.setOnClickListener(this)
        }
    }

    private fun setupEmailWatcher() {
        emailEditText.typeface =
            FontLoader.getTypeface(context, getString(R.string.vsm_regular_font))
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit clears the invalid-email state that a failed validation set: it hides the
            // error text and restores the normal background.
            override fun afterTextChanged(editable: Editable?) {
                invalidEmailAddress.setVisibility(View.GONE)
                emailEditText.setBackground(
                    ContextCompat.getDrawable(
                        activity!!.applicationContext,
                        R.drawable.search_box_background
                    )
                )
            }
        })
    }

    private fun submitEmail() {
        val emailAddress: String = emailEditText.getText().toString()
        if (StringFormatter.isValidEmail(emailAddress)) {
            invalidEmailAddress.setVisibility(View.GONE)

            val identityEnrollProgressDialog = this.identityEnrollProgressDialog
            identityEnrollProgressDialog.show()

            // Focus is requested before showSoftInput because the input method shows the keyboard
            // only for a view that has focus.
            emailEditText.requestFocus()
            val imm: InputMethodManager? =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT)

            // The enroll request is asynchronous, so the primary email is saved only once the
            // enroll result reports success.
            if (TextUtils.isEmpty(
                    IdentityStorage.getInstance(
                        context
                    ).getPrimaryEmail()
                )
            ) {
                enrollEmail(emailEditText.getText().toString())
            } else {
                if (emailEditText.getText().toString()
                        .equals(
                            IdentityStorage.getInstance(
                                context
                            ).getPrimaryEmail()
                        )
                ) {
                    checkBreachCount(emailEditText.getText().toString())
                } else {
                    updateEmail(emailEditText.getText().toString())
                }
            }
            // These writes run synchronously, right after the asynchronous request has started, so
            // the enroll email, the ADD_ASSET OTP flow and the current mail address are stored
            // before any observer callback runs.
            IdentityStorage.getInstance(
                requireActivity().getApplicationContext()
            )
                .setEnrollEmail(
                    emailEditText.getText().toString()
                )
            IdentityStorage.getInstance(
                requireActivity().getApplicationContext()
            ).setOtpFlow(OTPFlow.ADD_ASSET.value)
            IdentityStorage.getInstance(context)
                .setCurrentMailAddress(emailEditText.getText().toString())

            Logger.d(logTag, "email is valid call enroll api")
        } else {
            // Marks the field invalid: the error text is shown, the whole text is selected on
            // focus, and the background turns red. Only the afterTextChanged watcher reverts these
            // changes.
            invalidEmailAddress.setVisibility(View.VISIBLE)
            emailEditText.requestFocus()
            emailEditText.setSelectAllOnFocus(true)
            emailEditText.setBackground(
                ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.search_box_red_background
                )
            )
            // The announcement lets screen-reader users hear the error, since the error text
            // becoming visible alone may not be spoken.
            invalidEmailAddress.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            Logger.d(
                logTag,
                "email is invalid show the text and announce for accessibility"
            )
        }
    }

    /**
     * Dashboard analytics are sent before the request. The observer is bound to the fragment's
     * lifecycle and reacts only to SUCCESS and ERROR. Every other status falls through to the
     * empty else branch.
     */
    private fun enrollEmail(emailAddress: String) {
        handleDashboardEvents(emailAddress)

        identityViewModel.enroll(emailAddress, "Disabled").observe(this) { res ->
            when (res.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    // Success needs non-null data with code 1000. For example, code 1001 sends a
                    // failure event with the server message and opens the error screen with
                    // "1001". Null data also fails, and the code is then rendered as the string
                    // "null".
                    var isSuccess = res.data != null && res.data?.code == 1000
                    if (isSuccess) {
                        IdentityStorage.getInstance(
                            context
                        ).setPrimaryEmail(emailAddress)
                        // The primary email is persisted only on this path. The vault assets are
                        // then refreshed and the breach check starts, which continues the flow
                        // toward the breach screen.
                        vaultViewModel.fetchAssets()
                        checkBreachCount(emailAddress)
                        sendEnrollmentEvent(emailAddress, "success", "success", 1)
                        Logger.d(
                            logTag,
                            "enroll to identity is successful, call breach count API"
                        )
                    } else {
                        sendEnrollmentEvent(
                            emailAddress,
                            "failure",
                            "${res.data?.message}",
                            0
                        )
                        showEnrollErrorScreen("${res.data?.code}")
                        Logger.d(logTag, "enroll to identity failed")
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    // On a transport error, the response's message, not a server code, becomes
                    // both the event detail and the enroll_error_code extra.
                    sendEnrollmentEvent(emailAddress, "failure", "${res.message}", 0)
                    showEnrollErrorScreen("${res.message}")
                    Logger.d(logTag, "enroll to idtp failed, show error screen to retry ")
                }
                else -> {}
            }
        }
    }

    /**
     * Starts the fetch, then observes the shared breachCountResponse with the view lifecycle
     * owner, so updates stop once the view is destroyed. A null response gives a null status and
     * falls to else.
     */
    private fun checkBreachCount(emailAddress: String) {
        breachViewModel.fetchBreachCount(emailAddress)
        breachViewModel.breachCountResponse.observe(
            viewLifecycleOwner
        ) { res ->
            when (res?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    // The count is converted to a string by concatenation, so a count of 3 is
                    // tracked as "3" and a null count as "null".
                    breachViewModel.trackBreachCount(
                        "Identity_Enrollment_From_Whats_New_Screen",
                        "" + res?.data,
                        "success"
                    )
                    showBreachCountScreen(emailAddress)
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.d(logTag, "Breach count api success, " + res?.data)
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.d(logTag, "Error in getting breach count api, show error screen to retry")
                    }
                    // The error screen is opened before the failure is tracked. The tracked status
                    // is "failure" with the message appended directly, for example
                    // "failureTimeout".
                    showBreachErrorScreen("${res?.message}")
                    breachViewModel.trackBreachCount(
                        "Identity_Enrollment_From_Whats_New_Screen",
                        "",
                        "failure${res?.message}"
                    )
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, "getting breach count api in progress")
                }
                else -> {}
            }
        }
    }

    /**
     * The asset id comes from IdentityStorage at call time, and the same id is forwarded to the
     * edit-email error screen if the update fails.
     */
    private fun updateEmail(newEmail: String) {
        var assetId = IdentityStorage.getInstance(context)
            .getAssetPublicId()
        handleDashboardEvents(newEmail)

        vaultViewModel.updateAsset(assetId, newEmail).observe(this) { res ->
            when (res.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(
                            logTag,
                            "Update primary email success $res"
                        )
                    // The stored address and public id are taken from the response, so a response
                    // without data stores nulls rather than newEmail.
                    IdentityStorage.getInstance(
                        context
                    ).setCurrentMailAddress(res.data?.value)
                    IdentityStorage.getInstance(
                        context
                    ).setAssetPublicId(res.data?.publicId)
                    vaultViewModel.fetchAssets()
                    sendEnrollmentEvent(newEmail, "success", "success", 1)
                    // The flow does not end here. saveEmailSettings updates the settings store
                    // and, on success, continues to checkBreachCount.
                    saveEmailSettings(newEmail)
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "Update primary email error ${res.message}")
                    sendEnrollmentEvent(newEmail, "failure", "${res.message}", 0)
                    // On failure the typed address is still recorded as the current mail address
                    // before the edit-email error screen opens.
                    IdentityStorage.getInstance(
                        context
                    ).setCurrentMailAddress(newEmail)
                    showEditEmailError("${res.message}", assetId)
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "Update primary email in progress")
                }
                else -> {}
            }
        }
    }

    /**
     * The change is reported before the update request. The update carries the new email, two true
     * flags and the trigger that FlowTriggerResolver resolves from the application context.
     */
    private fun saveEmailSettings(newEmail: String) {
        reportEmailChange(newEmail)
        settingsStoreViewModel.updatePreferredEmail(
            newEmail,
            true,
            true,
            FlowTriggerResolver().getTrigger(
                requireActivity().applicationContext
            )
        ).observe(this, Observer { it ->
            when (it) {
                // Only success moves the flow on: it reports the result, stores the current
                // address and runs the breach check. Failure only reports and logs, so this
                // fragment starts no navigation on that path.
                DWMServiceStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "Update setting store with new mail success")
                    reportEmailStatus(newEmail, "success")
                    IdentityStorage.getInstance(context)
                        .setCurrentMailAddress(newEmail)
                    checkBreachCount(newEmail)
                }
                DWMServiceStatus.FAILURE -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "Update setting store with new mail failed")
                    reportEmailStatus(newEmail, "failure")
                }
                DWMServiceStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "Update setting store with new mail in progress")
                }
                else -> {}
            }
        })
    }

    override fun onPause() {
        super.onPause()
        val identityEnrollProgressDialog = EnrollProgressDialog(activity)
        if (identityEnrollProgressDialog.isShowing()) {
            EnrollProgressDialog(activity).dismiss()
        }
    }

    override fun onClick(v: View?) {
        // v is force-unwrapped because the listener is registered only on the two buttons, which
        // always pass a view.
        when (v!!.id) {
            R.id.enrollOrContinue -> {
                // Connectivity is checked before either submit path, so an offline click only
                // shows the no-internet dialog and stores nothing.
                if (NetworkUtils.isNetworkAvailable(requireContext())) {
                    when {
                        darkWebBasicScan.isBasicScan(requireContext()) -> {
                            submitEnrollment()
                        }
                        else -> {
                            submitEmail()
                        }
                    }
                } else {
                    showNoInternetDialog()
                }
            }
            R.id.enrollNotnow -> showEnrollDialog()
        }
    }

    /**
     * Validates the same way as submitEmail, but it does not branch on the stored primary email.
     * It hands enrollment to IdentityDelegate, stores the enroll email both before and after that
     * call, sets the ADD_ASSET OTP flow, and shows the progress dialog only after the delegate
     * call returns.
     */
    private fun submitEnrollment() {
        val emailAddress: String = emailEditText.getText().toString()
        if (StringFormatter.isValidEmail(emailAddress)) {
            invalidEmailAddress.setVisibility(View.GONE)
            val imm: InputMethodManager? =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT)

            IdentityStorage.getInstance(requireContext())
                .setEnrollEmail(emailAddress)

            identityDelegate.enroll(emailAddress)

            IdentityStorage.getInstance(
                requireActivity().getApplicationContext()
            )
                .setEnrollEmail(
                    emailEditText.getText().toString()
                )
            IdentityStorage.getInstance(
                requireActivity().getApplicationContext()
            ).setOtpFlow(OTPFlow.ADD_ASSET.value)
            identityEnrollProgressDialog.show()
        } else {
            invalidEmailAddress.setVisibility(View.VISIBLE)
            emailEditText.requestFocus()
            emailEditText.setSelectAllOnFocus(true)
            emailEditText.setBackground(
                ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.search_box_red_background
                )
            )
            invalidEmailAddress.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            Logger.d(
                logTag,
                "email is invalid show the text and announce for accessibility"
            )
        }
    }

    /**
     * The primary button records basic_breach_scan_status as "false" only in basic-scan mode, then
     * opens the dashboard without finishing the host activity. The secondary button runs no code.
     */
    private fun showEnrollDialog() {
        val data = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.basic_scan_enroll_dialog_desc),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        val dialog = IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                when {
                    darkWebBasicScan.isBasicScan(requireContext()) -> {
                        Track.userAttribute().add("basic_breach_scan_status", "false").finish()
                    }
                }
                openDashboard()
            }

            override fun onSecondaryButtonClick() {
            }
        })

        // childFragmentManager ties the dialog to this fragment, so it is removed when the
        // fragment is.
        dialog.show(childFragmentManager, logTag)
    }

    /**
     * Dismisses the progress dialog, then opens the enroll error activity with the code in
     * enroll_error_code. This method finishes the host activity before starting the error
     * activity, whereas the breach and edit-email error methods start their activity first.
     */
    private fun showEnrollErrorScreen(enrollErrorCode: String) {
        val identityEnrollProgressDialog = this.identityEnrollProgressDialog
        identityEnrollProgressDialog.dismiss()
        val enrollErrorIntent: Intent =
            QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses an error activity that is already on top instead of stacking another
        // instance, and NO_ANIMATION suppresses the transition.
        enrollErrorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        enrollErrorIntent.putExtra("enroll_error_code", enrollErrorCode)
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "Error in enroll, show error screen")
        activity?.finish()
        startActivity(enrollErrorIntent)
    }

    /**
     * Stores the email again as the enroll email, launches the breach activity through its static
     * launch helper, and then finishes the host activity so that back navigation does not return
     * to this form.
     */
    private fun showBreachCountScreen(emailAddress: String) {
        val identityEnrollProgressDialog = this.identityEnrollProgressDialog
        identityEnrollProgressDialog.dismiss()
        IdentityStorage.getInstance(context)
            .setEnrollEmail(emailAddress)
        Logger.log(logTag, "Success in breach count api, show breach count screen")

        DarkWebPaidScanBreachActivity.launch(requireContext(), true, false)
        activity?.finish()
    }

    private fun showBreachErrorScreen(breachErrorCode: String) {
        val identityEnrollProgressDialog = this.identityEnrollProgressDialog
        identityEnrollProgressDialog.dismiss()
        val breachErrorIntent: Intent =
            QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(activity)
        breachErrorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        breachErrorIntent.putExtra("breach_error_code", breachErrorCode)
        // The email extra is read from the field at this moment, not from the address the breach
        // check used.
        breachErrorIntent.putExtra("breach_error_email", emailEditText.getText().toString())
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "Error is breach count api, show breach error screen")
        startActivity(breachErrorIntent)
        activity?.finish()
    }

    /**
     * Passes the error message, the asset id that updateEmail read, and the field's current text,
     * so the error activity has what it needs to try the update again.
     */
    private fun showEditEmailError(editEmailErrorCode: String, editEmailAssetId: String) {
        val identityEnrollProgressDialog = this.identityEnrollProgressDialog
        identityEnrollProgressDialog.dismiss()
        val editEmailErrorIntent: Intent =
            QuaveVexIntents.IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY.getIntentObj(context)
        editEmailErrorIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        editEmailErrorIntent.putExtra("edit_email_error_code", editEmailErrorCode)
        editEmailErrorIntent.putExtra("edit_email_asset_id", editEmailAssetId)
        editEmailErrorIntent.putExtra("edit_email_address", emailEditText.getText().toString())
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "Failure in edit email to vault, retry again")
        startActivity(editEmailErrorIntent)
        activity?.finish()
    }

    private fun openDashboard() {
        val intent = IntentFactory.get(
            activity,
            "mcafee.vzwmms.intent.action.dashboard"
        )
        // CLEAR_TOP together with SINGLE_TOP brings an existing dashboard instance to the front
        // and removes the activities above it, instead of creating a new one.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        startActivity(intent)
    }

    /**
     * Sends one screen event and one lifecycle event per submission. The splash and what's-new
     * labels are used after registration, and the dashboard and home labels otherwise.
     */
    private fun handleDashboardEvents(emailAddress: String) {
        if (isFromRegistration()) {
            identityViewModel.sendScreenEvent(
                emailAddress,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen"
            )
            identityViewModel.sendLifeCycleEvent(
                emailAddress,
                "life_cycle",
                "onboarding",
                "Identity_Enrollment_From_Whats_New_Screen"
            )
        } else {
            identityViewModel.sendScreenEvent(
                emailAddress,
                "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen"
            )
            identityViewModel.sendLifeCycleEvent(
                emailAddress,
                "life_cycle",
                "onboarding",
                "Identity_Enrollment_IDTP_Home_Screen"
            )
        }
    }

    /**
     * Uses the same registration branch as handleDashboardEvents. Both tracked events always carry
     * the enroll_error_screen label, whatever the status. The permission value becomes a user
     * attribute; callers pass 1 on success and 0 on failure.
     */
    private fun sendEnrollmentEvent(
        emailAddress: String,
        eventStatus: String,
        eventDetail: String,
        permission: Int
    ) {
        if (isFromRegistration()) {
            identityViewModel.trackEnrollStatus(
                emailAddress,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen",
                eventStatus,
                eventDetail
            )
            identityViewModel.trackEnrollStatusEvent(
                emailAddress,
                "life_cycle",
                "onboarding",
                "Identity_Enrollment_From_Whats_New_Screen",
                eventStatus,
                eventDetail,
                "enroll_error_screen"
            )
        } else {
            identityViewModel.trackEnrollStatus(
                emailAddress,
                "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen",
                eventStatus,
                eventDetail
            )
            identityViewModel.trackEnrollStatusEvent(
                emailAddress,
                "life_cycle",
                "onboarding",
                "Identity_Enrollment_IDTP_Home_Screen",
                eventStatus,
                eventDetail,
                "enroll_error_screen"
            )
        }

        Track.userAttribute()
            .add("product_notification_permission", permission.toString())
            .finish()
    }

    /**
     * Reads the "launched from messaging" extra, defaulting to false, and sends a report only if
     * the report session is enabled. Unlike handleDashboardEvents, it always uses the dashboard
     * labels, even after registration.
     */
    private fun sendIdentityEnrollmentScreenEvent() {
        val launchedFromMessaging: Boolean =
            requireActivity().intent.getBooleanExtra("launched from messaging", false)
        val reportSession: ReportSession =
            ReportSessionImpl(activity)
        if (reportSession.isEnabled) {
            val report: Report = AnalyticsHelper.createReport(
                activity, "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen", "onboarding", launchedFromMessaging
            )
            reportSession.send(report)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(
                    logTag,
                    "sendIdentityEnrollmentScreenEvent $report"
                )
            }
        }
    }

    /**
     * Pairs the stored previous primary email with the new email and the outcome, after the
     * settings-store update has finished.
     */
    private fun reportEmailStatus(newEmail: String, status: String) {
        val previousEmail = IdentityStorage.getInstance(context)
            .getPreviousPrimaryEmail()

        settingsStoreViewModel.reportStatusChangeResult(
            "preferred_email_update",
            "status_change",
            "Identity_Enrollment_IDTP_Home_Screen",
            previousEmail,
            newEmail,
            status
        )
    }

    /**
     * Sent before the settings-store request, without an outcome. reportEmailStatus later sends
     * the outcome under the same event names.
     */
    private fun reportEmailChange(newEmail: String) {
        val previousEmail = IdentityStorage.getInstance(context)
            .getPreviousPrimaryEmail()
        settingsStoreViewModel.reportStatusChange(
            "preferred_email_update",
            "status_change",
            "Identity_Enrollment_IDTP_Home_Screen",
            previousEmail,
            newEmail
        )
    }

    /**
     * True only when the extra is present and exactly equals "Registration", so a differently
     * cased value counts as not from registration.
     */
    private fun isFromRegistration() =
        requireActivity().intent.hasExtra("LAST_TRIGGER_ACTION")
                && requireActivity().intent.getStringExtra("LAST_TRIGGER_ACTION").equals("Registration")

    /**
     * The dialog's callback only logs. Nothing is retried, so the user has to click continue again
     * once the device is back online.
     */
    private fun showNoInternetDialog() {
        val dialogFragment: PrimaryAlertDialog =
            PrimaryAlertDialog.newInstance(
                PrimaryDialogItem(
                    getString(R.string.no_internet_connection),
                    getString(R.string.ok_string),
                    R.drawable.ic_alert,
                    requireActivity().resources
                        .getColor(R.color.text_emphatic_on_dark)
                )
            ) { logNoInternet() }
        dialogFragment.show(childFragmentManager, "Show no internet dialog")
    }

    private fun logNoInternet() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "No internet connection")
        }
    }
    /**
     * Both checks return false when the fragment is detached or the extra is missing.
     */
    private fun isFromOtpVerification() = activity?.intent?.getBooleanExtra("isFromOTPVerification", false) ?: false
    private fun isFromCatalog() = activity?.intent?.getBooleanExtra("isFromCatalog", false) ?: false
}
