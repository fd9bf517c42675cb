/*
 * Shows returning users a "what's new" screen with their registered email, then routes them into
 * identity enrollment. A tap on the enroll button fetches a breach count and opens either a breach
 * report or a breach error screen. Pressing back asks for confirmation instead; confirming starts
 * enrollment and, for enrollment status 2, loads vault assets and breach history before opening
 * the dashboard. All of these paths share the email resolved in onCreate and two progress dialogs.
 * Each exit starts the next activity, finishes this one and dismisses both dialogs.
 */
package com.zenrivio.identity.ui.view.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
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
import com.zenrivio.identity.core.common.AnalyticsTriggerResolver
import com.zenrivio.identity.core.common.DwsStateManager
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.dialogs.EnrollProgressDialog
import com.zenrivio.identity.ui.view.dialogs.IdentityEducationDialog
import com.zenrivio.identity.ui.view.dialogs.IdentityTwoCTADialog
import com.zenrivio.identity.ui.view.dialogs.ProgressDialog
import com.zenrivio.identity.ui.view.fragments.EmailListFragment
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.VZWButton
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

class IdentityWhatsNewRegisteredActivity : BaseActivity(), View.OnClickListener, BackButtonProvider,
    ResponseListener {

    /**
     * Shown only while the breach count request from the enroll button runs; closed by every
     * screen transition.
     */
    private lateinit var identityEnrollProgressDialog: EnrollProgressDialog
    /**
     * Shown only while vault assets and breach history load after the back confirmation; closed by
     * every screen transition.
     */
    private lateinit var digitalSecureSetupProgressDialog: ProgressDialog
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    private val tag: String = IdentityWhatsNewRegisteredActivity::class.java.simpleName
    /**
     * Set once in showRegisteredEmail and read later by onClick, the back confirmation and the
     * breach error screen; when it stays null, those actions skip enrollment and the breach
     * lookup.
     */
    private var registeredUserEmail: String? = null
    /**
     * Assigned in fetchBreachHistory before its observer can read it; reading it earlier would
     * throw because it is lateinit.
     */
    private lateinit var triggerForAnalytics: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view models come from this activity's ViewModelProvider, so they are kept across
        // configuration changes rather than rebuilt with the activity.
        setContentView(R.layout.whats_new_enrolled_screen)
        identityEnrollProgressDialog = EnrollProgressDialog(this)
        digitalSecureSetupProgressDialog = ProgressDialog(this)
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)

        findViewById<VZWTextView>(R.id.enrollTellMeMoreTitle).setOnClickListener(this)
        // Must run after setContentView, because it looks up views and may attach the enroll
        // button listener.
        showRegisteredEmail()
    }

    private fun showRegisteredEmail(){

        // An email passed by the launching intent takes priority; the stored registered email is
        // only a fallback when the extra is missing or empty.
        registeredUserEmail = intent.getStringExtra("whats_new_email")

        if(registeredUserEmail.isNullOrEmpty()){
            registeredUserEmail = DwsStateManager.getInstance(applicationContext).registeredEmail
        }

        // The email is put into a string resource that holds HTML markup, so Html.fromHtml renders
        // that markup instead of showing tags literally.
        val emailText = getString(R.string.idtp_existing_user_email, registeredUserEmail)
        val emailSpannedText = String.format(emailText)
        val htmlEmailSpannedText = Html.fromHtml(emailSpannedText)

        val enrollmentStatus = DwsStateManager.getInstance(this).enrollmentStatus
        // The email and the enroll button are wired only when the launch came from registration
        // and the stored enrollment status is 2 or 6; otherwise the enroll button gets no click
        // listener and tapping it does nothing.
        if (isRegistrationTrigger() &&
            (enrollmentStatus == 2 ||
                    enrollmentStatus == 6)
        ) {

            // Guards against an empty rendered string, so the analytics event is sent only when
            // there is text to show.
            if (htmlEmailSpannedText.isNotEmpty()) {
                title = getString(R.string.whats_new)
                findViewById<VZWButton>(R.id.whatsNewEnrolled).setOnClickListener(this)

                val enrolledUserText = findViewById<VZWTextView>(R.id.enrolledUserEmailText)
                enrolledUserText.text = htmlEmailSpannedText
                sendWhatsNewEnrollmentEvent()

            }
        }
        // Cleared on every path, so the pending flag is reset even when the email section was not
        // shown.
        DwsStateManager.getInstance(this).isWhatsNewPending = false
    }

    /**
     * Back does not call super, so the activity stays open until the user picks an option in the
     * confirmation dialog.
     */
    public override fun onBackPressed() {
        showConfirmationDialog()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.enrollTellMeMoreTitle) {
            showEducationDialog()
        } else if (v.id == R.id.whatsNewEnrolled) {
            // The network check comes first so an offline tap shows a dialog instead of starting a
            // request; with a null email the tap is ignored and no progress dialog appears.
            if (NetworkUtils.isNetworkAvailable(this)) {
                registeredUserEmail?.let { email ->
                    identityEnrollProgressDialog.show()
                    fetchBreachCount(email)
                }
            } else {
                showNoInternetDialog()
            }
        }

    }

    private fun showEducationDialog() {
        val educationDialog = IdentityEducationDialog.show(object : DialogCallback {
            override fun onCancel() {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.log(tag, "IdentityEducationDialog dialog cancelled")
                }
            }
        })
        educationDialog.show(supportFragmentManager, tag)
    }

    /**
     * Needs the extra to be both present and exactly "Registration"; a missing or null value gives
     * false.
     */
    private fun isRegistrationTrigger(): Boolean {
        return intent.hasExtra("LAST_TRIGGER_ACTION") && intent.getStringExtra(
            "LAST_TRIGGER_ACTION"
        ).equals("Registration")
    }

    /**
     * Observes the LiveData returned by the view model for this activity's lifecycle; only ERROR
     * and SUCCESS leave the screen, IN_PROGRESS just logs.
     */
    private fun fetchBreachCount(email: String) {
        breachViewModel.fetchBreachCount(email)
            .observe(this, Observer {
                when (it?.status) {
                    NetworkResponse.NetworkStatus.ERROR -> {
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            Logger.log(tag, "Error in getting breach count api, show error screen to retry " + it.data)
                        }
                        // A null payload reaches the error screen as the text "null", since
                        // toString is called on the nullable data.
                        openBreachErrorScreen(it.data.toString())
                        breachViewModel.trackEnrollmentEvent(
                            "Identity_Enrollment_From_Whats_New_Screen",
                            "",
                            "failure" + it.data.toString()
                        )
                    }
                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            Logger.log(tag, "getting breach count api in progress")
                        }
                    }
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if (it.data != null) {
                            // The numeric count is stored only when present; the string form is
                            // stored again by openBreachReportScreen, so both state values are
                            // written before the report opens.
                            DwsStateManager.getInstance(this).breachCount = it.data
                        }
                        breachViewModel.trackEnrollmentEvent(
                            "Identity_Enrollment_From_Whats_New_Screen", it.data.toString(),
                            "success"
                        )
                        openBreachReportScreen(it.data.toString())
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            Logger.log(tag, "Breach count api success, ${it.data}")
                        }
                    }
                    else -> {}
                }

            })
    }

    /**
     * SINGLE_TOP reuses the report activity if it is already on top, and NO_ANIMATION skips the
     * transition; this activity then finishes so back does not return here.
     */
    private fun openBreachReportScreen(breachCount: String) {
        val breachReportActivityIntent =
            QuaveVexIntents.IDENTITY_BREACH_REPORT_ACTIVITY.getIntentObj(
                applicationContext
            )
        breachReportActivityIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION

        // Both the extra key and its value come from string resources, so the report screen must
        // read the same resource key to detect this entry point.
        breachReportActivityIntent.putExtra(getString(R.string.whats_new_enroll_existing_user_trigger_action),getString(R.string.whats_new_existing_enroll))
        DwsStateManager.getInstance(applicationContext).setBreachCountValue(breachCount)
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.log(tag, "Success in breach count api, show breach count screen")
        }
        startActivity(breachReportActivityIntent)
        finish()
        dismissEnrollProgressDialog()
        dismissSetupProgressDialog()
    }

    /**
     * Passes the error text and the email so the error screen can retry the lookup for the same
     * address.
     */
    private fun openBreachErrorScreen(breachError: String) {
        val breachErrorActivityIntent =
            QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(
                applicationContext
            )
        breachErrorActivityIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        breachErrorActivityIntent.putExtra("breach_error_code", breachError)
        breachErrorActivityIntent.putExtra("breach_error_email", registeredUserEmail)
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.log(tag, "Error is breach count api, show breach error screen")
        }
        startActivity(breachErrorActivityIntent)
        finish()
        dismissEnrollProgressDialog()
        dismissSetupProgressDialog()
    }

    private fun openDashboard() {
        // CLEAR_TOP with SINGLE_TOP brings an existing dashboard to the front and removes the
        // activities above it, instead of stacking a new copy.
        val dashboardIntent = InternalIntent.get(this, "mcafee.vzwmms.intent.action.dashboard")
            .setFlags(
                (Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        startActivity(dashboardIntent)
        finish()
        dismissEnrollProgressDialog()
        dismissSetupProgressDialog()
    }

    /**
     * This function used to dismiss the progress dialog
     */
    fun dismissEnrollProgressDialog() {
        // The isShowing guard lets every exit path call both dismiss methods, even when a dialog
        // was never shown.
        if (identityEnrollProgressDialog.isShowing) {
            identityEnrollProgressDialog.dismiss()
        }
    }

    /**
     * This function used to dismiss the progress dialog
     */
    fun dismissSetupProgressDialog() {
        if (digitalSecureSetupProgressDialog.isShowing) {
            digitalSecureSetupProgressDialog.dismiss()
        }
    }


    private fun showConfirmationDialog() {
        val data = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        val dialog = IdentityTwoCTADialog.show(data, object : ConfirmationDialogListener {
            // Enrollment is requested first, but the stored status is read right away without
            // waiting for it, so the branch uses whatever status is stored at that moment.
            override fun onConfirm() {
                if (registeredUserEmail != null) {
                    registeredUserEmail?.let {
                        enrollUser(it)
                    }
                }
                // Status 2 goes through vault assets and breach history before the dashboard; any
                // other status opens the dashboard directly.
                if ((DwsStateManager.getInstance(applicationContext).enrollmentStatus == 2)) {
                    loadVaultAssets()
                } else {
                    openDashboard()
                }
                // RESULT_CANCELED is set on every confirm path, whichever screen comes next.
                setResult(Activity.RESULT_CANCELED)
            }

            // Cancelling only closes the dialog, so the user stays on this screen.
            override fun onCancel() {}
        })
        dialog.show(supportFragmentManager, tag)
    }

    /**
     * The source screen and analytics trigger labels depend on how the activity was launched,
     * matching the labels used by sendWhatsNewEnrollmentEvent for the registration case.
     */
    private fun enrollUser(email: String) {
        if (isRegistrationTrigger()) {
            identityViewModel.enrollUser(email,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen"
            )
        } else {
            identityViewModel.enrollUser(email,
                "Dashboard_Screen",
                "Identity_Enrollment_IDTP_Home_Screen"
            )
        }
    }

    private fun sendWhatsNewEnrollmentEvent() {
        val sender: ReportSession = ReportSessionImpl(this)
        // The report is built and sent only when the report session is enabled; otherwise nothing
        // is sent.
        if (sender.isEnabled) {
            val report: Report = AnalyticsHelper.createReport(
                this,
                "Splash_Screen",
                "Identity_Enrollment_From_Whats_New_Screen",
                "onboarding",
                false
            )
            sender.send(report)
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.log(
                    tag,
                    "sendWhatsNewEnrollmentScreenEvent $report"
                )
            }
        }
    }

    /**
     * Runs as a chain: a successful asset load starts fetchBreachHistory, while an error goes
     * straight to the dashboard, so the setup dialog is dismissed by whichever exit is reached.
     */
    private fun loadVaultAssets() {
        digitalSecureSetupProgressDialog.show()
        vaultViewModel.loadAssets()
            .observe(this,
                Observer {
                    when (it?.status) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                Logger.log(tag, "getting assets from vault success")
                            }
                            fetchBreachHistory()
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(
                                    EmailListFragment.tag,
                                    Log.DEBUG
                                )
                            ) {
                                Logger.log(tag, "getting assets from vault in progress")
                            }
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(tag, Log.DEBUG)) {
                                Logger.log(tag, "getting assets from vault failed")
                            }
                            openDashboard()
                        }
                        else -> {}
                    }
                })
    }

    /**
     * This function used to fetch the breach history.
     */
    private fun fetchBreachHistory() {
        // Resolved before the request starts, so the lateinit value is ready when the SUCCESS
        // branch tracks the event.
        triggerForAnalytics = AnalyticsTriggerResolver().resolve(this)

        breachViewModel.fetchBreachHistory(
            BreachHistoryTrigger.ONBOARDING_FIRST_LAUNCH
        )
            .observe(this, Observer {
                // FAILURE and SUCCESS both end on the dashboard, with SUCCESS also tracking the
                // event first; IN_PROGRESS and IDEAL only log, so the setup dialog stays up until
                // an exit.
                when (it) {
                    DWMServiceStatus.IN_PROGRESS -> if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.log(tag, "breach history api in progress")
                    }
                    DWMServiceStatus.FAILURE -> {
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            Logger.log(tag, "breach history api failed show error screen for retry")
                        }
                        openDashboard()
                    }
                    DWMServiceStatus.SUCCESS -> {
                        if (Logger.isLoggable(
                                EmailListFragment.tag,
                                Log.DEBUG
                            )
                        ) {
                            Logger.log(tag, "breach history api successful")
                        }
                        breachViewModel.trackEvent(
                            triggerForAnalytics,
                            "Identity_Enrollment_From_Whats_New_Screen"
                        )
                        if (isRegistrationTrigger()) {
                            openDashboard()
                        } else {
                            openDashboard()
                        }
                    }
                    DWMServiceStatus.IDEAL ->{
                        if (Logger.isLoggable(tag, Log.DEBUG)) {
                            Logger.log(tag, "breach history api in progress")
                        }
                    }
                    else -> {}
                }

            })
    }


    /**
     * The dialog has a single OK action, and its callback only logs, so the user stays here and
     * can tap enroll again once online.
     */
    private fun showNoInternetDialog() {
        val dialogItem = PrimaryDialogItem(
            getString(R.string.no_internet_connection),
            getString(R.string.ok_string),
            R.drawable.ic_alert,
            resources.getColor(R.color.text_emphatic_on_dark)
        )


        val dialog = PrimaryAlertDialog.newInstance(dialogItem, object : DialogCallback {
            override fun onCancel() {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.log(tag, "No internet connection")
                }
            }
        })
        dialog.show(supportFragmentManager, "Show no internet dialog")
    }


}
