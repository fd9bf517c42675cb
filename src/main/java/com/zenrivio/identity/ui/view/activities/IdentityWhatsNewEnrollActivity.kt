/*
 * Shows a "what's new" enrollment screen for one email, taken from the launching intent or,
 * failing that, from the stored registered email. The registration trigger extra and the stored
 * numeric state decide which layout is shown: the existing-user layout with an enroll button, or
 * the email collection layout. Tapping enroll while online shows a progress dialog and observes a
 * breach-count request. Success stores the count and email and opens a breach report screen; an
 * error opens a breach error screen. Pressing back shows a two-button dialog whose positive action
 * enrolls the email, then either loads vault assets and breach history or goes straight to the
 * dashboard.
 */
package com.zenrivio.identity.ui.view.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zenrivio.actionbar.BackButtonProvider
import com.zenrivio.activityplugins.ResponseListener
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.InternalIntent
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationDialogListener
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.core.state.AnalyticsTriggerResolver
import com.zenrivio.identity.core.state.DwsStateManager
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.dialogs.IdentityEducationDialog
import com.zenrivio.identity.ui.view.dialogs.IdentityEnrollProgressDialog
import com.zenrivio.identity.ui.view.dialogs.IdentityTwoCTADialog
import com.zenrivio.identity.ui.view.dialogs.ProgressDialog
import com.zenrivio.identity.ui.view.fragments.EmailListFragment
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWButton
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

/**
 * Handles clicks for both the "tell me more" title and the enroll button in one onClick, switching
 * on the view id.
 */
class IdentityWhatsNewEnrollActivity : BaseActivity(), View.OnClickListener, BackButtonProvider,
    ResponseListener {

    /**
     * Shown when enroll is tapped and dismissed by whichever navigation method ends the screen.
     */
    private lateinit var identityEnrollProgressDialog: IdentityEnrollProgressDialog
    /**
     * Shown only while vault assets and then breach history load; it stays up across both requests
     * until openDashboard dismisses it.
     */
    private lateinit var digitalSecureSetupProgressDialog: ProgressDialog
    /**
     * Filled in by setupScreen and may stay null or empty if neither source has an email. Both the
     * enroll click and the positive dialog action skip their work when it is null.
     */
    private var registeredUserEmail: String? = null
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel

    private val TAG = IdentityWhatsNewEnrollActivity::class.java.simpleName
    /**
     * Assigned in fetchBreachHistory before its observer is attached; reading it on any earlier
     * path would throw UninitializedPropertyAccessException.
     */
    private lateinit var triggerForAnalytics: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.whats_new_dwm_enroll_screen)
        identityEnrollProgressDialog = IdentityEnrollProgressDialog(this)
        digitalSecureSetupProgressDialog = ProgressDialog(this)
        // Each view model is scoped to this activity, so the same instances survive a
        // configuration change.
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        // This listener is set every time, but the enroll button only gets its listener inside
        // setupScreen's existing-user branch, so elsewhere it does nothing.
        findViewById<View>(R.id.enrollTellMeMoreTitle).setOnClickListener(this)
        setupScreen()
    }

    private fun setupScreen() {
        val whatsNewEmail = intent.getStringExtra("whats_new_email")
        registeredUserEmail = whatsNewEmail
        // The intent extra wins; the stored email is used only when the extra is missing or empty.
        if (registeredUserEmail.isNullOrEmpty()) {
            registeredUserEmail = DwsStateManager.getInstance(applicationContext).registeredEmail
        }
        // The email is formatted into an HTML string resource and parsed into a Spanned, so the
        // email line can carry markup.
        val content = getString(R.string.idtp_existing_user_email, registeredUserEmail)
        val html = Html.fromHtml(content)
        val dwsStateManager = DwsStateManager.getInstance(this)
        val triggerAction = dwsStateManager.dwsState
        // Nothing on the layout changes unless the launch was a registration trigger; otherwise
        // the screen stays as inflated.
        if (isRegistrationTrigger()) {
            // States 2 and 6 get the existing-user layout with the email shown and the collection
            // layout hidden. State 1 instead shows the collection layout, and any other state
            // changes nothing.
            if (triggerAction == 2 || triggerAction == 6) {
                if (html.isNotEmpty()) {
                    title = getString(R.string.whats_new)
                    findViewById<VZWTextView>(R.id.whatsNewIdentityText).text =
                        getString(R.string.idtp_existing_user_desc)
                    findViewById<VZWTextView>(R.id.userEmailText).visibility = View.VISIBLE
                    findViewById<VZWTextView>(R.id.userEmailText).text = html
                    findViewById<LinearLayout>(R.id.emailCollectionLayout).visibility = View.GONE
                    findViewById<VZWButton>(R.id.whatsNewEnroll).visibility = View.VISIBLE
                    findViewById<View>(R.id.whatsNewEnroll).setOnClickListener(this)
                    // The onboarding analytics report is sent only when the existing-user layout
                    // is actually shown.
                    sendEnrollmentAnalytics()
                }
            } else if (DwsStateManager.getInstance(this).dwsState == 1) {
                title = getString(R.string.whats_new)
                findViewById<VZWTextView>(R.id.whatsNewIdentityText).text =
                    getString(R.string.idtp_whats_new_desc_text)
                findViewById<LinearLayout>(R.id.emailCollectionLayout).visibility = View.VISIBLE
            }
        }
        // The flag is cleared on every setupScreen call, whichever branch ran.
        DwsStateManager.getInstance(this).setShowWhatsNewScreen(false)
    }

    /**
     * super is not called, so back never closes the screen directly; the user leaves only through
     * the confirmation dialog's positive action or a navigation result.
     */
    override fun onBackPressed() {
        showConfirmationDialog()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.enrollTellMeMoreTitle -> {
                showEducationDialog()
            }
            R.id.whatsNewEnroll -> {
                // When offline, only an alert is shown and no request starts, so the user can tap
                // enroll again after reconnecting.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // With a null email nothing happens: no progress dialog and no request.
                    registeredUserEmail?.let {
                        identityEnrollProgressDialog.show()
                        fetchBreachCount(it)
                    }
                } else {
                    showNoInternetDialog()
                }
            }
            else -> {

            }
        }
    }

    private fun showEducationDialog() {
        IdentityEducationDialog.newInstance(object : DialogCallback {
            override fun onDismiss() {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "IdentityEducationDialog dialog cancelled")
                }
            }
        }).show(supportFragmentManager, TAG)
    }

    /**
     * Returns true only when the LAST_TRIGGER_ACTION extra equals "Registration" exactly; a
     * missing extra or any other value gives false.
     */
    private fun isRegistrationTrigger(): Boolean {
        if (intent.hasExtra("LAST_TRIGGER_ACTION")) {
            if (intent.getStringExtra("LAST_TRIGGER_ACTION") == "Registration") {
                return true
            }
        }
        return false
    }

    /**
     * Fetch breach count
     * @param email registered user email
     */
    private fun fetchBreachCount(email: String) {
        // The observer is bound to this activity's lifecycle, so it stops receiving updates once
        // the activity is destroyed. SUCCESS and ERROR both leave the screen, and IN_PROGRESS only
        // logs.
        breachViewModel.getBreachCount(email)
            .observe(this, object : Observer<NetworkResponse<Int>> {
                override fun onChanged(breachCountResponse: NetworkResponse<Int>?) {
                    when (breachCountResponse?.status) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            val totalEmailBreachCount = breachCountResponse.data
                            // The count is stored only when data is non-null. The event below
                            // still fires, and a null count becomes the string "null" through
                            // Kotlin's nullable toString.
                            if (totalEmailBreachCount != null) {
                                DwsStateManager.getInstance(this@IdentityWhatsNewEnrollActivity)
                                    .setBreachCount(totalEmailBreachCount)
                            }
                            breachViewModel.sendBreachCountEvent(
                                "Identity_Enrollment_From_Whats_New_Screen",
                                totalEmailBreachCount.toString(),
                                "success"
                            )
                            // Navigation runs after the count and the event are recorded.
                            // openBreachReport also finishes this activity and dismisses both
                            // dialogs.
                            openBreachReport(email)
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "Breach count api success, $totalEmailBreachCount")
                            }
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(
                                    TAG,
                                    "Error in getting breach count api, show error screen to retry ${breachCountResponse.data}"
                                )
                            }
                            // The error code is data.toString(), so a response carrying 503 passes
                            // "503" here and sends "failure503" as the event status; null data
                            // gives "null" and "failurenull".
                            openBreachError(breachCountResponse.data.toString())
                            breachViewModel.sendBreachCountEvent(
                                "Identity_Enrollment_From_Whats_New_Screen",
                                "",
                                "failure" + breachCountResponse.data.toString()
                            )
                        }
                        // Nothing to do here, since the enroll progress dialog is already showing
                        // from onClick.
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "getting breach count api in progress")
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
    }

    private fun openBreachReport(email: String) {
        val startOtherIntent = QuaveVexIntents.IDENTITY_BREACH_REPORT_ACTIVITY
            .getIntentObj(applicationContext)
        // SINGLE_TOP reuses the report activity if it is already on top, and NO_ANIMATION
        // suppresses the transition.
        startOtherIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startOtherIntent.putExtra(
            getString(R.string.whats_new_enroll_existing_user_trigger_action),
            getString(R.string.whats_new_existing_enroll)
        )
        // The email is saved to shared state before the report screen starts, rather than being
        // passed as an intent extra.
        DwsStateManager.getInstance(applicationContext)
            .setBreachReportEmail(email)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Success in breach count api, show breach count screen")
        }
        startActivity(startOtherIntent)
        // finish() does not destroy the activity at once, so the dialogs are dismissed right after
        // it while their window still exists.
        finish()
        dismissEnrollProgress()
        dismissSetupProgress()
    }

    private fun openBreachError(errorCode: String) {
        val startOtherIntent = QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY
            .getIntentObj(applicationContext)
        startOtherIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startOtherIntent.putExtra("breach_error_code", errorCode)
        // Can be null when no email was found, in which case the extra is put as null.
        startOtherIntent.putExtra("breach_error_email", registeredUserEmail)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Error is breach count api, show breach error screen")
        }
        startActivity(startOtherIntent)
        finish()
        dismissEnrollProgress()
        dismissSetupProgress()
    }

    private fun openDashboard() {
        // CLEAR_TOP with SINGLE_TOP brings an existing dashboard in the task to the front and
        // clears the activities above it, instead of stacking a new one.
        val intent = InternalIntent.get(this, "mcafee.vzwmms.intent.action.dashboard").setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        startActivity(intent)
        finish()
        dismissEnrollProgress()
        dismissSetupProgress()
    }

    /**
     * Checking isShowing first makes this safe to call from every exit path, even when this dialog
     * was never shown.
     */
    fun dismissEnrollProgress() {
        if (identityEnrollProgressDialog.isShowing) {
            identityEnrollProgressDialog.dismiss()
        }
    }

    fun dismissSetupProgress() {
        if (digitalSecureSetupProgressDialog.isShowing) {
            digitalSecureSetupProgressDialog.dismiss()
        }
    }

    /**
     * The negative action is empty, so declining just closes the dialog and leaves the user on
     * this screen.
     */
    private fun showConfirmationDialog() {
        val confirmationDialogData = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )
        IdentityTwoCTADialog.newInstance(
            confirmationDialogData,
            object : ConfirmationDialogListener {
                override fun onPositiveClick() {
                    // Enrollment is fired without observing its result; navigation below runs
                    // regardless of whether it succeeds.
                    registeredUserEmail?.let { enrollUser(it) }
                    val dwsStateManager = DwsStateManager.getInstance(applicationContext)
                    // Only state 2 takes the vault and breach history path; every other state,
                    // including 6, goes straight to the dashboard.
                    if (dwsStateManager.dwsState == 2) {
                        fetchVaultAssets()
                    } else {
                        openDashboard()
                    }
                    setResult(Activity.RESULT_CANCELED)
                }

                override fun onNegativeClick() {
                }
            }
        ).show(supportFragmentManager, TAG)
    }

    /**
     * Enrolls the user with the registered email.
     *
     * @param email registered user email
     */
    private fun enrollUser(
        email: String
    ) {
        // The source and trigger labels passed with the enrollment depend on the registration
        // trigger extra, as in isRegistrationTrigger.
        if (isRegistrationTrigger()) {
            identityViewModel.enrollEmail(
                email,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen"
            )
        } else {
            identityViewModel.enrollEmail(
                email,
                "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen"
            )
        }

    }

    private fun sendEnrollmentAnalytics() {
        // The report is built and sent only when the report session says it is enabled.
        val reportSender: ReportSession = ReportSessionImpl(this)
        if (reportSender.isEnabled()) {
            val report = AnalyticsHelper.createReport(
                this,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen",
                "onboarding",
                false
            )
            reportSender.send(report)
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "sendWhatsNewEnrollmentScreenEvent $report")
            }
        }

    }

    /**
     * Fetch vault assets
     */
    private fun fetchVaultAssets() {
        // This dialog is dismissed only by openDashboard, which the SUCCESS path reaches after
        // breach history loads and the ERROR path reaches directly.
        digitalSecureSetupProgressDialog.show()
        vaultViewModel.getAssets()
            .observe(this, object :
                Observer<NetworkResponse<ArrayList<VaultService.AssetResponse>>> {
                override fun onChanged(assets: NetworkResponse<ArrayList<VaultService.AssetResponse>>?) {
                    when (assets?.status) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "getting assets from vault success")
                            }
                            // Success chains into the breach history request, and the progress
                            // dialog stays visible meanwhile.
                            fetchBreachHistory()
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(EmailListFragment.getLogTag(), Log.DEBUG)) {
                                Logger.d(TAG, "getting assets from vault in progress")
                            }
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "getting assets from vault failed")
                            }
                            // A vault failure skips breach history and goes to the dashboard.
                            openDashboard()
                        }

                        null -> {
                        }
                    }
                }
            })
    }

    private fun fetchBreachHistory() {
        // Resolved before observing so the SUCCESS branch below can read it.
        triggerForAnalytics =
            AnalyticsTriggerResolver().resolveTrigger(this)
        breachViewModel.getBreachHistory(BreachHistoryTrigger.ONBOARDING_FIRST_LAUNCH)
            .observe(this, object : Observer<DWMServiceStatus> {
                override fun onChanged(response: DWMServiceStatus?) {
                    when (response) {
                        DWMServiceStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "breach history api in progress")
                            }
                        }
                        DWMServiceStatus.SUCCESS -> {
                            if (Logger.isLoggable(EmailListFragment.getLogTag(), Log.DEBUG)) {
                                Logger.d(TAG, "breach history api successful")
                            }
                            // The history event uses the resolved trigger. Both branches of the
                            // following check then open the dashboard, so every successful history
                            // load ends there.
                            breachViewModel.sendBreachHistoryEvent(
                                triggerForAnalytics,
                                "Identity_Enrollment_From_Whats_New_Screen"
                            )
                            if (isRegistrationTrigger()) {
                                openDashboard()
                            } else {
                                openDashboard()
                            }

                        }
                        DWMServiceStatus.FAILURE -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(
                                    TAG,
                                    "breach history api failed show error screen for retry"
                                )
                            }
                            // Failure also ends on the dashboard, which finishes this screen and
                            // dismisses both dialogs.
                            openDashboard()
                        }
                        // IDEAL is only logged; only SUCCESS or FAILURE moves the user off this
                        // screen.
                        DWMServiceStatus.IDEAL -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "breach history api in progress")
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
    }

    private fun showNoInternetDialog() {
        // The alert combines a no-connection message, an OK label, an alert icon and a tint color
        // read from resources.
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert, resources.getColor(R.color.text_emphatic_on_dark)
            ),
            object : DialogCallback {
                // Dismissal only logs, leaving the user on this screen.
                override fun onDismiss() {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "No internet connection")
                    }
                }
            }).show(supportFragmentManager, "Show no internet dialog")
    }

}
