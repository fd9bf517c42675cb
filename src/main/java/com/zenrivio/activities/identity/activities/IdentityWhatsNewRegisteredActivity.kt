/*
 * Shows an already-enrolled user a "what's new" screen with their registered email, an education
 * dialog and an enroll button. The enroll button requests a breach count for that email; on
 * success the count and email are stored and the paid-scan breach screen opens, and on error a
 * breach-count error screen opens with the error code and email. Back press opens a two-button
 * dialog whose primary button records enrollment analytics and then either loads vault assets and
 * breach history (onboarding origin 2) or opens the dashboard. Each path that leaves the screen
 * starts the next activity, finishes this one and dismisses both progress dialogs.
 */
package com.zenrivio.activities.identity.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.activities.identity.dialogs.IdentityEducationDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.activities.identity.fragments.EmailListFragment
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.android.logging.Logger
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse.NetworkStatus
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger as VzLogger
import com.zenrivio.verizon.view.VZWButton
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class IdentityWhatsNewRegisteredActivity : BaseActivity(), View.OnClickListener, ActionBarListener2,
    ActivityPlugin {
    /**
     * Used as the log tag and as the fragment tag for the education and two-button dialogs.
     */
    private val tag: String = IdentityWhatsNewRegisteredActivity::class.java.simpleName
    /**
     * Created in onCreate and shown when the enroll button starts the breach-count request.
     */
    private lateinit var enrollProgressDialog: EnrollProgressDialog
    /**
     * Created in onCreate and shown while vault assets and breach history load.
     */
    private lateinit var digitalSecureSetupProgressDialog: IdentityProgressDialog
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    /**
     * Taken from the intent or the stored primary email; while it is null, the breach-count fetch
     * and enrollment tracking are skipped.
     */
    private var registeredUserEmail: String? = null
    /**
     * Assigned in fetchBreachHistory just before the request and read only inside its observer.
     */
    private lateinit var triggerForAnalytics: String

    /**
     * Dialogs and view models are built here, so every later handler can use them. The
     * tell-me-more listener is always attached, but the enroll button listener is attached only
     * inside showRegisteredEmail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.whats_new_enrolled_screen)
        enrollProgressDialog = EnrollProgressDialog(this)
        digitalSecureSetupProgressDialog = IdentityProgressDialog(this)
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        findViewById<VZWTextView>(R.id.enrollTellMeMoreTitle)!!.setOnClickListener(this)
        showRegisteredEmail()
    }

    /**
     * Resolves the email, renders it through an HTML-formatted string resource, and fills the
     * screen only for the registration launch case. In every case it clears the stored what's-new
     * pending flag afterwards.
     */
    private fun showRegisteredEmail() {
        registeredUserEmail = intent.getStringExtra("whats_new_email")
        // Both a missing extra and an empty one fall back to the stored primary email.
        if (registeredUserEmail.isNullOrEmpty()) {
            registeredUserEmail = IdentityStorage.getInstance(applicationContext).primaryEmail
        }
        // getString substitutes the email into the resource; Html.fromHtml then turns the
        // resource's markup into styled text.
        val formattedString =
            String.format(getString(R.string.idtp_existing_user_email, registeredUserEmail))
        val spannedFormattedString: Spanned = Html.fromHtml(formattedString)
        val onboardingOrigin =
            IdentityStorage.getInstance(this).onboardingOrigin
        // When this check or the origin check fails, the title, email text and enroll listener are
        // left unset and no what's-new event is sent.
        if (isLaunchedFromRegistration()) {
            // Only onboarding origins 2 and 6 show the enrolled email prompt
            if ((onboardingOrigin == 2 || onboardingOrigin == 6)
                && spannedFormattedString.isNotEmpty()
            ) {
                title = getString(R.string.whats_new)
                findViewById<VZWButton>(R.id.whatsNewEnrolled)!!.setOnClickListener(this)
                findViewById<VZWTextView>(R.id.enrolledUserEmailText)!!.text =
                    spannedFormattedString
                sendWhatsNewEvent()
            }
        }
        // Cleared whether or not the prompt was shown.
        IdentityStorage.getInstance(this).setWhatsNewPending(false)
    }

    /**
     * super is not called, so back never closes the screen directly; it always opens the
     * two-button dialog.
     */
    override fun onBackPressed() {
        showTwoCtaDialog()
    }

    /**
     * Dispatches by view id; only the two views registered in onCreate and showRegisteredEmail
     * reach here.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.enrollTellMeMoreTitle) {
            showEducationDialog()
        } else if (v.id == R.id.whatsNewEnrolled) {
            // Connectivity is checked before the progress dialog appears, so an offline tap only
            // shows the alert.
            if (NetworkUtils.isNetworkAvailable(this)) {
                enrollProgressDialog.show()
                // The qualified this reads the activity's email field; a null email leaves the
                // progress dialog shown with no request.
                this@IdentityWhatsNewRegisteredActivity.registeredUserEmail?.let { fetchBreachCount(it) }
            } else {
                showNoInternetDialog()
            }
        }
    }

    private fun showEducationDialog() {
        IdentityEducationDialog.newInstance {
            if (Logger.isLoggable(
                    tag, Log.DEBUG
                )
            ) Logger.debug(tag, "IdentityEducationDialog dialog cancelled")
        }
            .show(supportFragmentManager, tag)
    }

    /**
     * Both conditions are needed: the extra must exist and equal "Registration" exactly
     * (case-sensitive).
     */
    private fun isLaunchedFromRegistration(): Boolean {
        return intent.hasExtra("LAST_TRIGGER_ACTION") &&
                intent.getStringExtra("LAST_TRIGGER_ACTION") == "Registration"
    }

    /**
     * Starts the request, then observes the view model's breach-count LiveData with this activity
     * as lifecycle owner. SUCCESS and ERROR both leave the screen; IN_PROGRESS only logs, and a
     * null response falls to the empty branch.
     */
    private fun fetchBreachCount(emailAddress: String) {
        breachViewModel.fetchBreachCount(emailAddress)
        breachViewModel.breachCountResponse.observe(this) { response ->
            when (response?.status) {
                NetworkStatus.SUCCESS -> {
                    // A null count is not stored, and it is tracked as the text "null"; a count of
                    // 3 is stored as 3 and tracked as "3".
                    val breachCount = response.data as Int?
                    breachCount?.let {
                        IdentityStorage.getInstance(this).breachCount =
                            breachCount
                    }
                    breachViewModel.trackBreachCount(
                        "Identity_Enrollment_From_Whats_New_Screen",
                        breachCount.toString(), "success"
                    )
                    // Runs after storage and tracking, because it finishes the activity.
                    onBreachCountSuccess(emailAddress)
                    VzLogger.log(tag, "Breach count api success, $breachCount")
                }

                // The failure label is "failure" joined directly to the data, so data 500 gives
                // "failure500".
                NetworkStatus.ERROR -> {
                    VzLogger.log(
                        tag,
                        "Error in getting breach count api, show error screen to retry " + response.data
                    )
                    // The error screen is started before tracking, but finish does not stop this
                    // block, so tracking still runs.
                    showBreachCountError(response.data.toString())
                    breachViewModel.trackBreachCount(
                        "Identity_Enrollment_From_Whats_New_Screen", "",
                        "failure" + response.data
                    )
                }

                NetworkStatus.IN_PROGRESS -> VzLogger.log(tag, "getting breach count api in progress")
                else -> {}
            }
        }
    }

    /**
     * Builds the enroll confirmation from four string resources and shows it under the activity
     * tag.
     */
    private fun showTwoCtaDialog() {
        IdentityTwoCTADialog.newInstance(
            ConfirmationDialogData(
                getString(R.string.enroll_dialog_title),
                getString(R.string.enroll_dialog_content),
                getString(R.string.ok_lets_do_it),
                getString(R.string.no_will_do_later)
            ),
            object : ConfirmationListener2 {
                // Enrollment is tracked first, then the flow branches on onboarding origin: origin
                // 2 loads vault assets before the dashboard, while any other origin opens the
                // dashboard directly.
                override fun onPrimaryButtonClick() {
                    if (registeredUserEmail != null) {
                        trackEnrollment(registeredUserEmail!!)
                    }
                    if (IdentityStorage.getInstance(applicationContext).onboardingOrigin == 2) {
                        fetchVaultAssets()
                    } else {
                        openDashboard()
                    }
                    setResult(RESULT_CANCELED)
                }

                // Takes no action, so the user remains on this screen.
                override fun onSecondaryButtonClick() {
                }
            }
        ).show(supportFragmentManager, tag)
    }

    /**
     * The same enrollment event is sent with screen and trigger labels chosen by whether the
     * screen was launched from registration.
     */
    private fun trackEnrollment(emailAddress: String) {
        if (isLaunchedFromRegistration()) {
            identityViewModel.sendEnrollmentEvent(
                emailAddress, "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen"
            )
        } else
            identityViewModel.sendEnrollmentEvent(
                emailAddress, "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen"
            )
    }

    /**
     * A report is built and sent only when the report session is enabled; debug logging of the
     * report follows the send.
     */
    private fun sendWhatsNewEvent() {
        val reportSession: ReportSession = ReportSessionImpl(this)
        if (reportSession.isEnabled()) {
            val report: Report = AnalyticsHelper.createReport(
                this,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen",
                "onboarding",
                false
            )
            reportSession.send(report)
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.debug(
                    tag,
                    "sendWhatsNewEnrollmentScreenEvent $report"
                )
            }
        }
    }

    /**
     * Shows the setup progress dialog, which stays up until openDashboard dismisses it. Success
     * chains into fetchBreachHistory, error goes straight to the dashboard, and IN_PROGRESS only
     * logs.
     */
    private fun fetchVaultAssets() {
        digitalSecureSetupProgressDialog.show()
        vaultViewModel.fetchAssets().observe(this) { networkResponse ->
            when (networkResponse?.status) {
                NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "getting assets from vault success")
                    }
                    fetchBreachHistory()
                }

                NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "getting assets from vault failed")
                    }
                    openDashboard()
                }

                NetworkStatus.IN_PROGRESS -> if (Logger.isLoggable(EmailListFragment.TAG, Log.DEBUG)) {
                    Logger.debug(
                        tag,
                        "getting assets from vault in progress"
                    )
                }

                else -> {}
            }
        }
    }

    /**
     * The analytics trigger is resolved before the request so the success branch can report it.
     * Success tracks the result and opens the dashboard, failure opens the dashboard without
     * tracking, and IN_PROGRESS and IDEAL only log.
     */
    private fun fetchBreachHistory() {
        triggerForAnalytics = FlowTriggerResolver().getTrigger(this)
        breachViewModel.fetchBreachHistory(BreachHistoryTrigger.ONBOARDING_FIRST_LAUNCH)
            .observe(this) { status ->
                when (status) {
                    DWMServiceStatus.SUCCESS -> {
                        if (Logger.isLoggable(EmailListFragment.TAG, Log.DEBUG)) {
                            Logger.debug(tag, "breach history api successful")
                        }
                        breachViewModel.trackBreachHistoryResult(
                            triggerForAnalytics,
                            "Identity_Enrollment_From_Whats_New_Screen"
                        )
                        if (isLaunchedFromRegistration()) {
                            openDashboard()
                        } else
                            openDashboard()
                    }

                    DWMServiceStatus.FAILURE -> {
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            Logger.debug(tag, "breach history api failed show error screen for retry")
                        }
                        openDashboard()
                    }

                    DWMServiceStatus.IN_PROGRESS -> if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "breach history api in progress")
                    }
                    DWMServiceStatus.IDEAL -> if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "breach history api in progress")
                    }
                    else -> {}
                }
            }
    }

    /**
     * A single-button alert with an icon and tint; its dismiss callback only writes a debug log.
     */
    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(R.string.no_internet_connection),
                getString(
                    R.string.ok_string
                ),
                R.drawable.ic_alert,
                resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) {
            if (Logger.isLoggable(
                    tag, Log.DEBUG
                )
            ) Logger.debug(tag, "No internet connection")
        }
            .show(this.supportFragmentManager, "Show no internet dialog")
    }

    /**
     * The isShowing guard makes this a no-op when the dialog is not shown, so exit paths can call
     * it unconditionally.
     */
    fun dismissEnrollProgressDialog() {
        if (enrollProgressDialog.isShowing) {
            enrollProgressDialog.dismiss()
        }
    }

    /**
     * Guarded the same way as the enroll dialog, so calling it when the vault fetch never ran is
     * harmless.
     */
    fun dismissSetupProgressDialog() {
        if (digitalSecureSetupProgressDialog.isShowing) {
            digitalSecureSetupProgressDialog.dismiss()
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing dashboard instance from the task and
     * removes activities above it, rather than stacking a new copy; NO_ANIMATION suppresses the
     * transition.
     */
    private fun openDashboard() {
        val intent =
            IntentFactory.get(this, "mcafee.vzwmms.intent.action.dashboard")
                .setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        startActivity(intent)
        // After finishing, both progress dialogs are dismissed so neither stays attached to the
        // closing activity's window.
        finish()
        dismissEnrollProgressDialog()
        dismissSetupProgressDialog()
    }

    /**
     * Stores the email before launching the breach screen, then finishes and dismisses both
     * dialogs like the other exit paths.
     */
    private fun onBreachCountSuccess(emailAddress: String) {
        IdentityStorage.getInstance(applicationContext).breachEmail = emailAddress
        VzLogger.log(tag, "Success in breach count api, show breach count screen")
        DarkWebPaidScanBreachActivity.launch(this@IdentityWhatsNewRegisteredActivity, true, false)
        finish()
        dismissEnrollProgressDialog()
        dismissSetupProgressDialog()
    }

    /**
     * Passes the error code and the current email as extras, and uses SINGLE_TOP so an error
     * screen already on top is reused.
     */
    private fun showBreachCountError(errorCode: String) {
        val breachCountErrorIntent =
            QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(applicationContext)
        breachCountErrorIntent.setFlags((Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        breachCountErrorIntent.putExtra("breach_error_code", errorCode)
        breachCountErrorIntent.putExtra("breach_error_email", registeredUserEmail)
        VzLogger.log(tag, "Error is breach count api, show breach error screen")
        startActivity(breachCountErrorIntent)
        finish()
        dismissEnrollProgressDialog()
        dismissSetupProgressDialog()
    }
}
