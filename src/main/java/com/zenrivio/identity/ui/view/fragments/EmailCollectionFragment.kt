/*
 * Collects an email address and sends it down one of three chains of network calls, each started
 * by the button click after a network check and validation. When no primary email is stored, the
 * address is enrolled; when it matches the stored one, the breach count is fetched directly;
 * otherwise the stored vault asset is updated, then the settings store, then the breach count.
 * Each step observes LiveData from a fragment-scoped view model. On success it moves to the next
 * step, and on failure it opens an error activity and finishes the host. State shared across
 * steps, such as primary email, asset id, enrollment email and OTP flow, lives in the
 * DwsStateManager singleton, and the analytics labels depend on the host intent's
 * LAST_TRIGGER_ACTION extra.
 */
package com.zenrivio.identity.ui.view.fragments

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
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmetor.analytics.api.Track
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.common.manager.AnalyticsTriggerResolver
import com.zenrivio.identity.common.manager.DwsStateManager
import com.zenrivio.identity.data.remote.model.AssetStatusResponse
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.data.room.RoomViewModel
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.dialogs.ProgressDialog2
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.partner.web.ui.BaseFragment
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWButton
import com.ixsarix.utils.EmailValidator
import com.ixsarix.utils.QuaveVexIntents

/**
 * Registers itself as the button's click listener, so every tap on enrollOrContinue goes through
 * onClick.
 */
class EmailCollectionFragment : BaseFragment(), View.OnClickListener {

    val logTag : String = EmailCollectionFragment::class.java.name

    private lateinit var letsCheckButton: VZWButton
    private lateinit var emailEditText: EditText
    private lateinit var invalidEmailAddress: TextView

    /**
     * All five view models come from ViewModelProvider(this), so they are scoped to the fragment
     * itself, not to its view, and survive view recreation.
     */
    private lateinit var identityViewModel : IdentityViewModel
    private lateinit var vaultViewModel:VaultViewModel
    private lateinit var settingsStoreViewModel:SettingsStoreViewModel
    private lateinit var roomViewModel:RoomViewModel
    private lateinit var breachViewModel: BreachViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        roomViewModel = ViewModelProvider(this).get(RoomViewModel::class.java)
        settingsStoreViewModel = ViewModelProvider(this).get(SettingsStoreViewModel::class.java)
        // ADJUST_PAN pans the window so the focused field stays visible above the keyboard; the
        // null check guards requireActivity, which throws when the fragment is not attached.
        if (activity != null) {
            requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.email_entry, container, false)
        // The lateinit view fields are assigned inside initViews, so it must run before any
        // listener or network callback touches them.
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        emailEditText = view.findViewById(R.id.email_editText)
        val dwsStateManager = DwsStateManager.getInstance(context)
        // The field is pre-filled with the stored primary email; submitting it unchanged takes the
        // breach-count-only branch in validateAndSubmit.
        emailEditText.setText(dwsStateManager.primaryEmail)
        invalidEmailAddress = view.findViewById(R.id.invalid_email_address)
        letsCheckButton = view.findViewById(R.id.enrollOrContinue)
        letsCheckButton.setOnClickListener(this)
        // The text watcher is added after the pre-fill above, so the initial setText does not
        // trigger it.
        setupEmailField()
        // Runs on every view creation, so returning to this fragment sends the screen event again.
        sendEnrollmentScreenEvent()
        Logger.debug(logTag,"email collection init")
    }

    private fun setupEmailField() {
        emailEditText.typeface =
            FontLoader.loadTypeface(context, getString(R.string.vsm_regular_font))

        emailEditText.addTextChangedListener(object: TextWatcher {
            // Any edit clears the error state that the invalid branch of validateAndSubmit sets
            // up, hiding the message and restoring the normal background.
            override fun afterTextChanged(s: Editable?) {
                invalidEmailAddress.visibility =View.GONE
                emailEditText.background = ContextCompat.getDrawable(activity!!.applicationContext,R.drawable.search_box_background)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Routes a valid address by comparing it with the stored primary email, and decorates the
     * field for an invalid one; it assumes the network check in onClick has already passed.
     */
    private fun validateAndSubmit() {
        if(EmailValidator.isValidEmail(emailEditText.text.toString())) {
            invalidEmailAddress.visibility = View.GONE
            ProgressDialog2(activity).show()
            emailEditText.requestFocus()
            val imeManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

            imeManager?.showSoftInput(
                emailEditText,
                InputMethodManager.SHOW_IMPLICIT
            )
            val dwsStateManager = DwsStateManager.getInstance(context)
            // An empty stored primary email means nothing is enrolled yet; enrollIdentity only
            // registers an observer, so setEmailAddress runs before any enrollment result arrives,
            // while primaryEmail itself is set only on a 1000 status code.
            if (TextUtils.isEmpty(dwsStateManager.primaryEmail)) {
                enrollIdentity(emailEditText.text.toString())
                DwsStateManager.getInstance(context)
                    .setEmailAddress(emailEditText.text.toString())
            } else {
                if (emailEditText.text.toString() == DwsStateManager.getInstance(context).primaryEmail) {
                    observeBreachCount(emailEditText.text.toString())
                }else{
                    updatePrimaryEmail(emailEditText.text.toString())
                }
            }
            // These two writes run synchronously for all three branches, before any network
            // response, so later screens see the entered address and ADD_ASSET flow even if the
            // call fails.
            DwsStateManager.getInstance(requireActivity().applicationContext).enrollmentEmail = emailEditText.text.toString()
            DwsStateManager.getInstance(requireActivity().applicationContext).otpFlow = OTPFlow.ADD_ASSET.value
            Logger.debug(logTag,"email is valid call enroll api")

        } else {
            invalidEmailAddress.visibility = View.VISIBLE
            emailEditText.requestFocus()
            // setSelectAllOnFocus affects later focus gains, so the next time the field gains
            // focus its whole bad value is selected for retyping.
            emailEditText.setSelectAllOnFocus(true)
            emailEditText.background =
                ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.search_box_red_background)
            // Announcing the message gives screen-reader users the same feedback that sighted
            // users get from the red background and visible text.
            invalidEmailAddress.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            Logger.debug(logTag,"email is invalid show the text and announce for accessibility")
        }
    }


    // Hit enroll api to idtp , if success refresh assets from vault, hit breach count api with email
    private fun enrollIdentity(email: String) {
        // The start event is sent before the enrollment request is made, so a start is recorded
        // even if the request never returns.
        trackEnrollmentStart(email)
        // Observed with the fragment as owner; the second argument is passed to enrollEmail as the
        // literal string "Disabled".
        identityViewModel.enrollEmail(email,"Disabled").observe(this, object : Observer<NetworkResponse<AssetStatusResponse>> {

            override fun onChanged(t: NetworkResponse<AssetStatusResponse>?) {
                // The non-null assertion throws if the LiveData ever emits null.
                when (t!!.status) {

                    NetworkResponse.NetworkStatus.SUCCESS -> {

                        // Only a SUCCESS carrying statusCode 1000 counts as enrolled; SUCCESS with
                        // any other code, or with null data, is treated as failure, and a null
                        // code reaches the error screen as the string "null".
                        if (t.data?.statusCode == 1000) {
                            // primaryEmail is stored before the breach count runs, so a later
                            // visit pre-fills this address and compares against it.
                            DwsStateManager.getInstance(context).primaryEmail = email
                            vaultViewModel.refreshAssets()
                            observeBreachCount(email)
                            // enrollment success
                            reportEnrollmentEvent(email, "success", "success",1)
                            Logger.debug(logTag,"enroll to identity is successful, call breach count API")
                        } else {
                            // enrollment failure
                            reportEnrollmentEvent(email, "failure", t.data?.statusMessage.toString(),0)
                            showEnrollError(t.data?.statusCode.toString())
                            Logger.debug(logTag,"enroll to identity failed")
                        }
                    }

                    NetworkResponse.NetworkStatus.ERROR -> {
                        // The same error string serves as both the analytics error text and the
                        // error code extra for the error screen.
                        reportEnrollmentEvent(email, "failure", t.error.toString(),0)
                        showEnrollError(t.error.toString())
                        Logger.debug(logTag,"enroll to idtp failed, show error screen to retry ")
                    }

                    // Intermediate progress is ignored; the progress dialog shown in
                    // validateAndSubmit stays up until a terminal status.
                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {}
                }
            }
        })
    }

    /**
     * Last step of all three chains, reached from validateAndSubmit, enrollIdentity and
     * updateSettingsStore; unlike the other observers it uses viewLifecycleOwner, so it stops
     * receiving results once the view is destroyed.
     */
    private fun observeBreachCount(email: String) {

        breachViewModel.checkBreachCount(email).observe(viewLifecycleOwner, object : Observer<NetworkResponse<Int>?> {

            override fun onChanged(reportState: NetworkResponse<Int>?) {
                // A null emission has a null status, matches no branch and is ignored.
                when (reportState?.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        val breachCount:Int? = reportState.data
                        // A null count becomes the string "null" in the event; either way the user
                        // moves on to the report screen.
                        breachViewModel.trackEvent("Identity_Enrollment_From_Whats_New_Screen", breachCount.toString(), "success")
                        showBreachReportScreen(email)

                        // The check skips building the message when debug logging is off.
                        if(Logger.isLoggable(logTag, Log.DEBUG)){
                            Logger.debug(logTag,"Breach count api success, $breachCount")
                        }
                    }

                    NetworkResponse.NetworkStatus.ERROR -> {

                        if(Logger.isLoggable(logTag, Log.DEBUG)){
                            Logger.debug(logTag,"Error in getting breach count api, show error screen to retry")
                        }
                        // The error screen is opened before the failure event is tracked, and the
                        // error text is also used as the error code extra.
                        showBreachCountErrorScreen(reportState.error.toString())
                        breachViewModel.trackEvent("Identity_Enrollment_From_Whats_New_Screen", "", "failure"+reportState.error.toString())
                    }

                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        if(Logger.isLoggable(logTag, Log.DEBUG)){
                            Logger.debug(logTag,"getting breach count api in progress")
                        }
                    }
                }
            }
        })
    }

    /**
     * Chain for changing an existing address: update the vault asset, then the settings store,
     * then fetch the breach count, each step starting only on the previous step's success.
     */
    private fun updatePrimaryEmail(email: String) {

        // The asset id is captured before the request, so the error screen receives the id that
        // was sent even though success overwrites the stored one.
        val assetIdToUpdate = DwsStateManager.getInstance(context).assetId
        trackEnrollmentStart(email)
        vaultViewModel.updateAsset(assetIdToUpdate,email).observe(this, object : Observer<NetworkResponse<VaultService.AssetResponse>> {

            override fun onChanged(networkReport: NetworkResponse<VaultService.AssetResponse>?) {
                when (networkReport!!.status) {

                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if(Logger.isLoggable(logTag,Log.DEBUG)){
                            Logger.debug(logTag,"Update primary email success "+ networkReport)
                        }
                        // Stores the value and publicId returned by the vault response rather than
                        // the typed address; updateSettingsStore later sets primaryEmail to the
                        // typed email again on its own success.
                        DwsStateManager.getInstance(context).setPrimaryEmail(networkReport.data?.value)
                        DwsStateManager.getInstance(context).setAssetId(networkReport.data?.publicId)
                        vaultViewModel.refreshAssets()
                        reportEnrollmentEvent(email, "success", "success",1)
                        // The settings store call is chained only here, so a vault failure never
                        // reaches it.
                        updateSettingsStore(email)
                    }

                    NetworkResponse.NetworkStatus.ERROR -> {
                        if(Logger.isLoggable(logTag,Log.DEBUG)){
                            Logger.debug(logTag,"Update primary email error "+ networkReport.error)
                        }
                        reportEnrollmentEvent(email, "failure", networkReport.error.toString(),0)
                        showEditEmailErrorScreen(networkReport.error.toString(),assetIdToUpdate)
                    }

                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        if(Logger.isLoggable(logTag,Log.DEBUG)){
                            Logger.debug(logTag,"Update primary email in progress")
                        }
                    }
                }
            }

        })
    }

    private fun updateSettingsStore(email: String) {
        // The first status-change event has no status and goes out before the request;
        // updatePreferredEmailStatus sends a second one with "success" or "failure" once it
        // finishes.
        reportEmailStatusChange(email)
        val resolver = AnalyticsTriggerResolver()
        settingsStoreViewModel.updateSettings(email,true,true,resolver.resolve(requireActivity().applicationContext)).observe(this, object : Observer<DWMServiceStatus> {

            override fun onChanged(status: DWMServiceStatus?) {
                // Null statuses are skipped entirely, unlike the enrollment and vault observers,
                // which assert non-null.
                status?.let {

                    when(status) {

                        DWMServiceStatus.SUCCESS -> {
                            if(Logger.isLoggable(logTag,Log.DEBUG)){
                                Logger.debug(logTag,"Update setting store with new mail success")
                            }
                            updatePreferredEmailStatus(email,"success")
                            // Writes the typed address as primary email only after both the vault
                            // and the settings store updates succeed, then hands off to the breach
                            // count.
                            DwsStateManager.getInstance(context).primaryEmail = email
                            observeBreachCount(email)
                        }

                        // On FAILURE the status event is sent and the edit-email error screen
                        // is shown.
                        DWMServiceStatus.FAILURE -> {
                            if(Logger.isLoggable(logTag,Log.DEBUG)){
                                Logger.debug(logTag,"Update setting store with new mail failed")
                            }
                            updatePreferredEmailStatus(email,"failure")
                            // The error code is the enum's name, "FAILURE", and the asset id is
                            // read again from the state manager, so it is the publicId saved by
                            // the vault success step.
                            showEditEmailErrorScreen(status.toString(), DwsStateManager.getInstance(context).assetId)
                        }

                        DWMServiceStatus.IN_PROGRESS -> {
                            if(Logger.isLoggable(logTag,Log.DEBUG)){
                                Logger.debug(logTag,"Update setting store with new mail in progress")
                            }
                        }
                    }
                }
            }

        })
    }

    override fun onPause() {
        super.onPause()

        if (ProgressDialog2(activity).isShowing()) {
            ProgressDialog2(activity).dismiss()
        }
    }

    override fun onClick(v: View?) {

        // Connectivity is checked before validation, so offline taps show only the dialog and
        // leave the field's error state untouched.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            when (v!!.id) {
                // Only the enrollOrContinue id is handled; clicks from any other view do nothing.
                R.id.enrollOrContinue -> validateAndSubmit()
            }
        } else {
            showNoInternetDialog()
        }
    }

    /**
     * Unlike the other three error and report screens, this one finishes the host activity before
     * starting the next one.
     */
    private fun showEnrollError(errorCode: String?) {
        ProgressDialog2(activity).dismiss()
        val errorIntent = QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the target activity if it is already on top of the stack, and
        // NO_ANIMATION suppresses the transition between screens.
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errorIntent.putExtra("enroll_error_code", errorCode)
        if(Logger.isLoggable(logTag,Log.DEBUG))
        {
            Logger.debug(logTag,"Error in enroll, show error screen")
        }
        activity?.finish()
        startActivity(errorIntent)
    }

    private fun showBreachReportScreen(email: String) {
        ProgressDialog2(activity).dismiss()
        val reportIntent = QuaveVexIntents.IDENTITY_BREACH_REPORT_ACTIVITY.getIntentObj(activity)
        reportIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        // Stores the email again because the enrollment path reaches this method without going
        // through validateAndSubmit's assignment first.
        DwsStateManager.getInstance(context).enrollmentEmail = email
        if(Logger.isLoggable(logTag,Log.DEBUG))
        {
            Logger.debug(logTag,"Success in breach count api, show breach count screen")
        }
        startActivity(reportIntent)
        activity?.finish()
    }

    private fun showBreachCountErrorScreen(errorCode: String?)
    {
        ProgressDialog2(activity).dismiss()
        val reportIntent = QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(activity)
        reportIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        reportIntent.putExtra("breach_error_code", errorCode)
        // Takes the address from the field, not from the email passed to observeBreachCount, so
        // text edited while the call runs is what gets sent.
        reportIntent.putExtra("breach_error_email", emailEditText.text.toString())
        if(Logger.isLoggable(logTag,Log.DEBUG))
        {
            Logger.debug(logTag,"Error is breach count api, show breach error screen")
        }
        startActivity(reportIntent)
        activity?.finish()
    }

    private fun showEditEmailErrorScreen(errorCode: String?, assetId: String?){
        ProgressDialog2(activity).dismiss()
        // Built from context here, while the other three screens build their intent from activity.
        val errorIntent = QuaveVexIntents.IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY.getIntentObj(context)
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errorIntent.putExtra("edit_email_error_code", errorCode)
        // The three extras carry the error code, the asset id passed in, and the current field
        // text, under string-literal keys.
        errorIntent.putExtra("edit_email_asset_id", assetId)
        errorIntent.putExtra("edit_email_address", emailEditText.text.toString())
        if(Logger.isLoggable(logTag,Log.DEBUG))
        {
            Logger.debug(logTag,"Failure in edit email to vault, retry again")
        }
        startActivity(errorIntent)
        activity?.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Two start events go out, a screen event and a "life_cycle"/"onboarding" event, both labelled
     * by whether the host was launched from registration.
     */
    private fun trackEnrollmentStart(email:String)
    {
        if(isLaunchedFromRegistration()) {
            identityViewModel.trackEvent(email,"Splash_Screen", "Identity_Enrollment_From_Whats_New_Screen")
            identityViewModel.trackEvent(email,"life_cycle", "onboarding", "Identity_Enrollment_From_Whats_New_Screen")
        } else {
            identityViewModel.trackEvent(email,"Dashboard_Screen", "Identity_Enrollment_IDTP_Home_Screen")
            identityViewModel.trackEvent(email,"life_cycle", "onboarding", "Identity_Enrollment_IDTP_Home_Screen")
        }

    }

    /**
     * Sends two outcome events with the same labels as trackEnrollmentStart, then records
     * permission as the string "1" or "0". The life_cycle event always carries
     * "enroll_error_screen", whichever status it reports.
     */
    private fun reportEnrollmentEvent(email:String, status:String, error:String, permission:Int)
    {
        if(isLaunchedFromRegistration()) {
            identityViewModel.trackEvent(email,"Splash_Screen", "Identity_Enrollment_From_Whats_New_Screen", status, error)
            identityViewModel.trackEvent(email,"life_cycle", "onboarding", "Identity_Enrollment_From_Whats_New_Screen", status, error, "enroll_error_screen")
        } else {
            identityViewModel.trackEvent(email,"Dashboard_Screen", "Identity_Enrollment_IDTP_Home_Screen", status, error)
            identityViewModel.trackEvent(email,"life_cycle", "onboarding", "Identity_Enrollment_IDTP_Home_Screen", status, error, "enroll_error_screen")
        }
        // The user attribute is built and committed in one chain; finish() completes the update.
        Track.userAttribute()
            .add("product_notification_permission", permission.toString())
            .finish()
    }

    /**
     * Always uses the Dashboard labels, whatever the registration launch state, and only sends
     * when the report session is enabled.
     */
    private fun sendEnrollmentScreenEvent() {
        val launchedFromMessaging =
            requireActivity().intent.getBooleanExtra("launched from messaging", false)
        val reportSender: ReportSession = ReportSessionImpl(activity)
        if (reportSender.isEnabled) {
            val report = AnalyticsHelper.createReport(activity, "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen", "onboarding", launchedFromMessaging)
            reportSender.send(report)
            if(Logger.isLoggable(logTag,Log.DEBUG)){
                Logger.debug(logTag,"sendIdentityEnrollmentScreenEvent $report")
            }
        }
    }

    /**
     * Same event as reportEmailStatusChange plus a trailing status; both read
     * previousPrimaryEmailAddress from the state manager when they are called.
     */
    private fun updatePreferredEmailStatus(newEmail:String, status: String) {
        settingsStoreViewModel.trackEmailStatusChange("preferred_email_update", "status_change",
            "Identity_Enrollment_IDTP_Home_Screen",
            DwsStateManager.getInstance(context).previousPrimaryEmailAddress, newEmail, status)
    }

    private fun reportEmailStatusChange(newEmail:String) {
        settingsStoreViewModel.trackEmailStatusChange("preferred_email_update",
            "status_change", "Identity_Enrollment_IDTP_Home_Screen",
            DwsStateManager.getInstance(context).previousPrimaryEmailAddress, newEmail        )
    }

    /**
     * True only when the host intent has LAST_TRIGGER_ACTION equal to exactly "Registration"; a
     * missing extra, a null value or any other string, including "registration", gives false.
     */
    private fun isLaunchedFromRegistration(): Boolean {
        var isFromRegistration = false
        if (requireActivity().intent.hasExtra("LAST_TRIGGER_ACTION")) {
            val lastTriggerAction = requireActivity().intent.getStringExtra("LAST_TRIGGER_ACTION")
            if (lastTriggerAction == "Registration") {
                isFromRegistration = true
            }
        }
        return isFromRegistration
    }

    /**
     * Builds a single-button alert from string, drawable and color resources and shows it through
     * the child fragment manager, so its lifetime follows this fragment.
     */
    private fun showNoInternetDialog() {
        val message: String = getString(R.string.no_internet_connection)
        val positiveButton: String = getString(R.string.ok_string)
        val positiveButtonIcon: Int = R.drawable.ic_alert
        val positiveTextColor: Int = requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
        val item =
            PrimaryDialogItem(message, positiveButton, positiveButtonIcon, positiveTextColor)
        val callback: DialogCallback = object : DialogCallback {
            // Pressing the button only logs; no retry is made, so the user has to tap the button
            // again once back online.
            override fun onDialogAction() {

                if(Logger.isLoggable(logTag,Log.DEBUG))
                {
                    Logger.debug(logTag,"No internet connection")
                }
            }
        }
        val dialog =
            PrimaryAlertDialog.create(item, callback)
        dialog.show(childFragmentManager, "Show no internet dialog")
    }

}
