/*
 * Builds a "what's new" enrollment screen and routes the user on from it. The description, email
 * text and buttons shown depend on three things: a basic-scan check, intent extras, and the flow
 * status stored in IdentityStorage. The enroll button, when the device is online, fetches a breach
 * count and opens either the breach screen or an error screen. Back shows a two-button dialog
 * whose secondary choice sends an enrollment event. For flow status 2 it then loads vault assets
 * and breach history before the dashboard; for any other status it goes straight to the dashboard.
 * Each route to the breach, error or dashboard screen finishes this activity and dismisses any
 * progress dialog still showing.
 */
package com.zenrivio.activities.identity.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.elmetor.analytics.api.Track
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.activities.identity.delegate.DarkWebBasicScan
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.activities.identity.dialogs.IdentityEducationDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.settings.VerizonSettings
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R as SuiteR
import com.quavevex.suite.databinding.IdentityWhatsNewEnrollBinding

/**
 * Acts as its own click listener for both buttons; onClick tells them apart by view id.
 */
class IdentityWhatsNewEnrollActivity : BaseActivity(), View.OnClickListener,
    ActionBarListener2, ActivityPlugin {

    private val tag = IdentityWhatsNewEnrollActivity::class.java.simpleName
    private lateinit var binding: IdentityWhatsNewEnrollBinding
    /**
     * Comes from the "whats_new_email" extra, or from the stored primary email when that extra is
     * null or empty. It is read by the enroll click, the error screen extras and the enrollment
     * event. While it is null, an online enroll click does nothing.
     */
    private var registeredEmail: String? = null
    /**
     * Assigned in onCreate before updateWhatsNewScreen runs. onClick and the back dialog listener
     * also read it, so it must be set before either of them can fire.
     */
    private lateinit var darkWebBasicScan: DarkWebBasicScan
    /**
     * Created on first use only; the dismiss helpers check isShowing, which also creates it if it
     * was never shown.
     */
    private val enrollProgressDialog by lazy {
        EnrollProgressDialog(this)
    }
    private val digitalSecureSetupProgressDialog by lazy {
        IdentityProgressDialog(this)
    }


    /**
     * Assigned only in checkBreachHistory, just before the observer that reads it. A read from
     * anywhere else before that point would throw.
     */
    private lateinit var triggerForAnalytics: String

    /**
     * The three view models are scoped to this activity through ViewModelProvider(this) and are
     * obtained on first access.
     */
    private val identityViewModel: IdentityViewModel by lazy {
        ViewModelProvider(this).get(IdentityViewModel::class.java)
    }

    private val vaultViewModel: VaultViewModel by lazy {
        ViewModelProvider(this).get(VaultViewModel::class.java)
    }

    private val breachViewModel: BreachViewModel by lazy {
        ViewModelProvider(this).get(BreachViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = IdentityWhatsNewEnrollBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Only the continue button is wired here; the enroll button gets its listener only in the
        // registration branch for flow status 2 or 6.
        binding.continueButton.setOnClickListener(this)
        // Must come before updateWhatsNewScreen, which calls isBasicScan on it.
        darkWebBasicScan =
            DarkWebBasicScan(VerizonSettings.getInstance(this))
        updateWhatsNewScreen()
    }

    private fun updateWhatsNewScreen() {
        registeredEmail = intent.getStringExtra("whats_new_email")
        if (registeredEmail.isNullOrEmpty()) {
            registeredEmail = IdentityStorage.getInstance(applicationContext).getPrimaryEmail()
        }
        // getString already substitutes the email into the resource, so String.format receives a
        // finished string with no arguments.
        val emailLocal =
            String.format(getString(R.string.idtp_existing_user_email, registeredEmail))

        // Parses any markup in the resource; the resulting Spanned is what the emptiness check
        // below tests.
        val multipleEmailsFormatLocal = Html.fromHtml(emailLocal)

        val flowStatus = IdentityStorage.getInstance(this).getFlowStatus()
        // The branches are checked in order: basic scan, then registration, then OTP plus catalog.
        // In the registration branch, status 2 or 6 shows the email and the enroll button, and
        // status 1 shows the generic description. Any other status leaves the layout's own
        // defaults.
        if (darkWebBasicScan.isBasicScan(this)) {
            setTitle(getString(R.string.whats_new))
            binding.descriptionText.text = getString(R.string.basic_scan_whats_new_desc_text)
            binding.infoContainer.visibility = View.VISIBLE
        } else if (isFromRegistration()) {
            if (flowStatus == 2 || flowStatus == 6)  {
                if (multipleEmailsFormatLocal.isNotEmpty()) {
                    setTitle(getString(R.string.whats_new))
                    binding.titleText.text = getString(R.string.identity_darkweb_title)
                    binding.descriptionText.text = getString(R.string.idtp_existing_user_desc)
                    binding.emailText.visibility = View.VISIBLE
                    binding.emailText.text = multipleEmailsFormatLocal
                    binding.infoContainer.visibility = View.GONE
                    binding.enrollButton.visibility = View.VISIBLE
                    binding.enrollButton.setOnClickListener(this)
                    sendWhatsNewScreenEvent()
                }
            } else if (IdentityStorage.getInstance(this).getFlowStatus() == 1) {
                setTitle(getString(R.string.whats_new))
                binding.descriptionText.text = getString(R.string.idtp_whats_new_desc_text)
                binding.infoContainer.visibility = View.VISIBLE
            }
        } else if (isFromOtpVerification() && isFromCatalog()) {
            setTitle(getString(SuiteR.string.app_name))
        }
        // Runs after whichever branch was taken, including none, so opening this screen always
        // clears the pending flag.
        IdentityStorage.getInstance(this).setWhatsNewPending(false)
    }

    /**
     * super is never called, so back does not close the screen by itself; leaving happens through
     * the confirmation dialog's secondary choice.
     */
    override fun onBackPressed() {
        showConfirmationDialog()
    }

    override fun onClick(v: View) {
        when (v.id) {
            binding.continueButton.id -> {
                // Matches the basic-scan and OTP-plus-catalog branches of updateWhatsNewScreen.
                // DarkWebInfoActivity starts without finishing this one, so back returns here.
                if (darkWebBasicScan.isBasicScan(this) || (isFromOtpVerification() && isFromCatalog())) {
                    startActivity(Intent(this, DarkWebInfoActivity::class.java))
                } else {
                    showEducationDialog()
                }

            }
            binding.enrollButton.id -> {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // With no email, nothing is shown and no request is made.
                    registeredEmail?.let {
                        enrollProgressDialog.show()
                        checkBreachCount(it)
                    }
                } else {
                    showNoInternetDialog()
                }
            }

        }
    }

    private fun showEducationDialog() {
        IdentityEducationDialog.newInstance {
            Logger.debug(tag, "IdentityEducationDialog dialog cancelled")
        }.show(supportFragmentManager, tag)
    }


    private fun isFromRegistration(): Boolean {
        // Kotlin's equals on a nullable String returns false for null, so an extra holding null
        // counts as not from registration. The match is exact and case-sensitive.
        return intent.hasExtra("LAST_TRIGGER_ACTION") && intent.getStringExtra("LAST_TRIGGER_ACTION")
            .equals("Registration")
    }

    private fun isFromOtpVerification(): Boolean {
        // getBooleanExtra returns false when the extra is absent; a null intent also yields false.
        return intent?.getBooleanExtra(
            "isFromOTPVerification",
            false
        ) ?: false
    }

    private fun isFromCatalog(): Boolean {
        return intent?.getBooleanExtra(
            "isFromCatalog",
            false
        ) ?: false
    }

    private fun checkBreachCount(emailAddress: String) {
        // The request starts before the observer is attached, and the result is read only through
        // breachCountResponse.
        breachViewModel.fetchBreachCount(emailAddress)
        breachViewModel.breachCountResponse.observe(this) { networkResponse ->
            when (networkResponse?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    // The data is cast to Int?. For example, a count of 3 is stored and tracked as
                    // "3". A null count skips storage and is tracked as the text "null".
                    val countLocal = networkResponse.data as Int?
                    countLocal?.let { IdentityStorage.getInstance(this).setBreachCount(it) }
                    breachViewModel.trackBreachCount(
                        "Identity_Enrollment_From_Whats_New_Screen",
                        countLocal.toString(),
                        "success"
                    )
                    // Storing the email and launching the breach screen happen only after
                    // tracking, on SUCCESS.
                    onBreachCountSuccess(emailAddress)
                    Logger.debug(tag, "Breach count api success, $countLocal")
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    Logger.debug(
                        tag,
                        "Error in getting breach count api, show error screen to retry ${networkResponse?.data}"
                    )
                    // The error code is the string form of data, which is "null" when there is no
                    // data.
                    showBreachErrorScreen(networkResponse?.data.toString())
                    // The failure label is "failure" followed directly by the data's text, with no
                    // separator, for example "failurenull".
                    breachViewModel.trackBreachCount(
                        "Identity_Enrollment_From_Whats_New_Screen", "",
                        "failure" + networkResponse?.data
                    )
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.debug(tag, "getting breach count api in progress")
                }
                else -> {}
            }
        }

    }

    private fun onBreachCountSuccess(emailAddress: String) {

        // Stores the email that was checked, which may differ from the stored primary email when
        // the extra supplied it.
        IdentityStorage.getInstance(applicationContext).setBreachEmail(emailAddress)
        Logger.debug(tag, "Success in breach count api, show breach count screen")
        DarkWebPaidScanBreachActivity.launch(this, true, false)
        // finish() only schedules destruction, so the two dismiss calls after it still run on the
        // live dialogs.
        finish()
        dismissEnrollProgressDialog()
        dismissDigitalSecureDialog()
    }

    private fun showBreachErrorScreen(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(
            applicationContext
        )
        // SINGLE_TOP reuses the error activity if it is already on top, and NO_ANIMATION
        // suppresses the transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        intent.putExtra("breach_error_email", registeredEmail)
        Logger.debug(tag, "Error is breach count api, show breach error screen")
        startActivity(intent)
        finish()
        dismissEnrollProgressDialog()
        dismissDigitalSecureDialog()
    }


    private fun openDashboard() {
        // CLEAR_TOP together with SINGLE_TOP brings an existing dashboard in the task forward and
        // removes the activities above it, instead of stacking a new one.
        val intent = IntentFactory.get(this, "mcafee.vzwmms.intent.action.dashboard")
            .setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(intent)
        finish()
        dismissEnrollProgressDialog()
        dismissDigitalSecureDialog()
    }

    /**
     * The only public helper here; like dismissDigitalSecureDialog, it dismisses only when the
     * dialog is showing.
     */
    fun dismissEnrollProgressDialog() {
        if (enrollProgressDialog.isShowing) {
            enrollProgressDialog.dismiss()
        }
    }

    private fun dismissDigitalSecureDialog() {
        if (digitalSecureSetupProgressDialog.isShowing) {
            digitalSecureSetupProgressDialog.dismiss()
        }
    }

    private fun showConfirmationDialog() {
        val mConfirmationModel = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        IdentityTwoCTADialog.newInstance(
            mConfirmationModel,
            object : ConfirmationListener2 {
                // The primary handler is empty, so only the secondary choice triggers any
                // navigation from this listener.
                override fun onPrimaryButtonClick() {}

                override fun onSecondaryButtonClick() {
                    // In basic-scan mode, declining also records the user attribute
                    // basic_breach_scan_status as "false".
                    if (darkWebBasicScan.isBasicScan(this@IdentityWhatsNewEnrollActivity)) {
                        Track.userAttribute().add(
                                "basic_breach_scan_status",
                                "false"
                            ).finish()
                    }
                    registeredEmail?.let { sendEnrollmentEventForTrigger(it) }
                    // Only status 2 loads the vault; every other status, including 6, opens the
                    // dashboard at once.
                    if (IdentityStorage.getInstance(applicationContext).getFlowStatus() == 2) {
                        fetchVaultAssets()
                    } else {
                        openDashboard()
                    }
                    // Runs after openDashboard's finish() or after the asynchronous vault fetch
                    // has started; the caller, if any, still receives RESULT_CANCELED.
                    setResult(RESULT_CANCELED)
                }

            })
            .show(supportFragmentManager, tag)
    }

    private fun sendEnrollmentEventForTrigger(emailAddress: String) {
        // Registration entries are reported as coming from the splash screen; all others use the
        // dashboard and IDTP home labels.
        if (isFromRegistration()) {
            identityViewModel.sendEnrollmentEvent(
                emailAddress, "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen"
            )
        } else {
            identityViewModel.sendEnrollmentEvent(
                emailAddress,
                "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen"
            )
        }

    }

    private fun sendWhatsNewScreenEvent() {
        val reportSession: ReportSession = ReportSessionImpl(this)
        // Sends the report only when the session is enabled. It is called only from the
        // registration branch with status 2 or 6 and non-empty email text.
        if (reportSession.isEnabled()) {
            val report: Report = AnalyticsHelper.createReport(
                this, "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen", "onboarding", false
            )
            reportSession.send(report)
            Logger.debug(tag, "sendWhatsNewEnrollmentScreenEvent $report")
        }
    }

    private fun fetchVaultAssets() {
        // This dialog is dismissed by openDashboard, which every SUCCESS or ERROR path from here
        // eventually reaches.
        digitalSecureSetupProgressDialog.show()
        vaultViewModel.fetchAssets().observe(
            this
        ) { networkResponse ->
            when (networkResponse?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    Logger.debug(tag, "getting assets from vault success")
                    // Vault success chains into the breach history request; a vault error skips
                    // that request and goes to the dashboard.
                    checkBreachHistory()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    Logger.debug(tag, "getting assets from vault failed")
                    openDashboard()
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.debug(tag, "getting assets from vault in progress")
                }
                else -> {}
            }
        }

    }
    private fun checkBreachHistory() {
        // Resolved before the request starts so the success branch can pass it to tracking.
        triggerForAnalytics = FlowTriggerResolver().getTrigger(this)
        breachViewModel.fetchBreachHistory(BreachHistoryTrigger.ONBOARDING_FIRST_LAUNCH)
            .observe(this) { status ->
                when (status) {
                    DWMServiceStatus.SUCCESS -> {
                        Logger.debug(tag, "breach history api successful")
                        breachViewModel.trackBreachHistoryResult(
                            triggerForAnalytics,
                            "Identity_Enrollment_From_Whats_New_Screen"
                        )
                        // Both branches open the dashboard, so a successful history fetch always
                        // ends there after tracking.
                        if (isFromRegistration()) {
                            openDashboard()
                        } else {
                            openDashboard()
                        }
                    }
                    // Despite the log text, failure opens the dashboard; this code shows no retry
                    // screen.
                    DWMServiceStatus.FAILURE -> {
                        Logger.debug(tag, "breach history api failed show error screen for retry")
                        openDashboard()
                    }
                    // IDEAL is handled like IN_PROGRESS: it is logged, with no navigation and no
                    // dialog change.
                    DWMServiceStatus.IN_PROGRESS,
                    DWMServiceStatus.IDEAL -> {
                        Logger.debug(tag, "breach history api in progress")
                    }
                    else -> {}
                }
            }

    }

    private fun showNoInternetDialog() {
        // A single-button alert; its callback only logs, and the user stays on this screen.
        val dialog = PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) {
            Logger.debug(tag, "No internet connection")
        }
        dialog.show(supportFragmentManager, "Show no internet dialog")
    }

    companion object
}
