/*
 * Hosts the OTP step that verifies the email address held in DwsStateManager, showing it through a
 * DarkWebVerificationFragment and reacting to that fragment's callbacks. onCreate reports a screen
 * view, reads the current email and flow, and adds the fragment, which then calls onSubmitOtp,
 * onBackOtp or onError. Where the activity goes next depends on string extras in the launching
 * intent, tested by the four trigger checks. Each navigation helper starts its target and then
 * finishes this screen. A local broadcast receiver, live only between onResume and onPause, closes
 * the screen when an asset is removed from the vault.
 */
package com.zenrivio.identity.ui.view.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elmetor.analytics.api.Track
import com.zenrivio.actionbar.BackButtonProvider
import com.zenrivio.activityplugins.ResponseListener
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.InternalIntent
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationDialogListener
import com.zenrivio.identity.R
import com.zenrivio.identity.dws.state.DwsStateManager
import com.zenrivio.identity.ui.view.dialogs.EditEmailDialog
import com.zenrivio.identity.ui.view.dialogs.IdentityTwoCTADialog
import com.zenrivio.identity.ui.view.fragments.DarkWebVerificationFragment
import com.zenrivio.identity.ui.view.fragments.EmailListFragment
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSessionImpl
import com.ixsarix.utils.QuaveVexIntents

/**Otp verification screen has multiple flows,we can land to this screen as a registration flow,Subscription flow.*/
class OTPVerificationActivity : BaseActivity(), BackButtonProvider, ResponseListener,
    DarkWebVerificationFragment.OnOtpFlowListener {
    private val TAG = OTPVerificationActivity::class.java.simpleName
    /**
     * Assigned in onCreate ahead of the state check, so it is ready before the enroll dialog's
     * callback reaches updateVaultMonitoring.
     */
    private lateinit var vaultViewModel: VaultViewModel
    /**
     * The initial value also serves as the fallback when resolveScreenName matches no trigger.
     */
    private var screenName = "Identity_Enrollment_Upgrade_Screen"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        // Runs before the state check below, so the screen view is reported even when setup stops
        // early.
        trackScreenView()
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        val toBeVerifiedEmail = DwsStateManager.getInstance(this).currentMailAddress
        val flow = DwsStateManager.getInstance(this).currentFlow
        // Needs both a non-empty email and a non-empty flow from the shared state. If either is
        // missing, only a toast is shown and no fragment is added.
        if (TextUtils.isEmpty(toBeVerifiedEmail) || TextUtils.isEmpty(flow) || intent == null) {
            Toast.makeText(
                this,
                "Improper State $toBeVerifiedEmail and $flow",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        supportFragmentManager.beginTransaction().let {
            // The main_content container and a fragment built from the email and flow are passed
            // to b, and c is then called on the same transaction.
            it.b(
                R.id.main_content,
                DarkWebVerificationFragment.getInstance(
                    toBeVerifiedEmail,
                    flow
                )
            )
            it.c()
        }
    }

    /**
     * When show is true, the user is sent back to enrollment, using the subscription variant when
     * the shared state reports an active subscription. When show is false, EditEmailDialog opens
     * with false and the current email.
     */
    override fun onError(show: Boolean) {
        if (show) {
            if (DwsStateManager.getInstance(this).hasSubscriptionActivated()) {
                startSubscriptionEnrollment()
            } else {
                startEnrollment()
            }
        } else {
            val initialEmail = DwsStateManager.getInstance(this).currentMailAddress
            EditEmailDialog(false, initialEmail).let {
                it.show(supportFragmentManager, it.logTag)
            }
        }
    }

    /**
     * Marks success for the caller before navigating, because navigateAfterUpgrade finishes this
     * activity in every branch.
     */
    override fun onSubmitOtp() {
        setResult(Activity.RESULT_OK)
        navigateAfterUpgrade()
    }

    override fun onBackOtp() {
        setResult(Activity.RESULT_CANCELED)
        navigateAfterBack()
    }

    /**
     * Branches are tested in order, so the first matching trigger wins: subscription, then PII,
     * then what's-new. For example, a subscription launch with activeBreachCount 0 records
     * product_active_breach_count as "0" and opens the dashboard, while a count of 3 opens the
     * overview. A registration launch matches none of these and just finishes.
     */
    private fun navigateAfterUpgrade() {
        if (isSubscriptionTrigger()) {
            if (DwsStateManager.getInstance(this).activeBreachCount == 0) {
                Track.userAttribute().add("product_active_breach_count", "0").finish()
                openDashboard()
            } else {
                openOverview()
            }
        } else if (isPiiOtpTrigger()) {
            finish()
        } else if (isWhatsNewEnrollTrigger()) {
            openOverview()
        } else {
            finish()
        }
    }

    /**
     * Registration, what's-new and subscription launches all go to the dashboard. A PII launch, or
     * one with no known trigger, just finishes.
     */
    private fun navigateAfterBack() {
        if (isRegistrationTrigger()) {
            openDashboard()
        } else if (isWhatsNewEnrollTrigger()) {
            openDashboard()
        } else if (isSubscriptionTrigger()) {
            openDashboard()
        } else if (isPiiOtpTrigger()) {
            finish()
        } else {
            finish()
        }
    }

    /**
     * Registering here and unregistering in onPause keeps the receiver active only while the
     * screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        registerAssetReceiver()
    }

    override fun onPause() {
        super.onPause()
        unregisterAssetReceiver()
    }

    /**
     * A PII-triggered screen closes directly. Every other flow asks for confirmation first through
     * the enroll dialog.
     */
    override fun onBackPressed() {
        if (isPiiOtpTrigger()) {
            finish()
        } else {
            showEnrollDialog()
        }
    }

    /**
     * Makes the same choice as onBackPressed for the action-bar back button, then still returns
     * the superclass result.
     */
    override fun onCustomBackPressed(): Boolean {

        if (isPiiOtpTrigger()) {
            finish()
        } else {
            showEnrollDialog()
        }

        return super.onCustomBackPressed()
    }

    /**
     * SINGLE_TOP reuses the target if it is already at the top of the task. Finishing keeps this
     * OTP screen out of the back stack.
     */
    private fun startSubscriptionEnrollment() {
        val intent = QuaveVexIntents.IDENTITY_ENROLL_SUBSCRIPTION_ACTIVITY.getIntentObj(this)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    private fun startEnrollment() {
        val intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(this)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing dashboard forward and removes the
     * activities above it, instead of stacking a new copy.
     */
    private fun openDashboard() {
        val intent =
            InternalIntent.get(this, "mcafee.vzwmms.intent.action.dashboard").setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(intent)
        finish()
    }

    private fun openOverview() {
        // The intent carries the primary-email flow value under the primary-email trigger key.
        val intent = QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.getIntentObj(applicationContext)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(
            getString(R.string.primary_email_trigger_action),
            getString(R.string.primary_email_flow)
        )
        startActivity(intent)
        finish()
    }

    /**
     * Each trigger check reads one string extra whose key and expected value both come from string
     * resources. A missing extra, a different value or a null intent gives false. Several checks
     * can be true at once, so each caller's check order decides which one takes precedence.
     */
    private fun isRegistrationTrigger(): Boolean {
        if (intent != null && intent.hasExtra(getString(R.string.last_trigger_action)) &&
            intent.getStringExtra(getString(R.string.last_trigger_action)) ==
            getString(R.string.registration)
        ) {
            return true
        }

        return false
    }

    private fun isSubscriptionTrigger(): Boolean {

        if (intent != null && intent.hasExtra(getString(R.string.subscription_trigger_action)) &&
            intent.getStringExtra(getString(R.string.subscription_trigger_action)) ==
            getString(R.string.subscription)
        ) {
            return true
        }

        return false
    }

    private fun isWhatsNewEnrollTrigger(): Boolean {
        if (intent != null && intent.hasExtra(getString(R.string.whats_new_enroll_trigger_action)) &&
            intent.getStringExtra(getString(R.string.whats_new_enroll_trigger_action)) ==
            getString(R.string.whats_new_enroll)
        ) {
            return true
        }

        return false
    }

    private fun isPiiOtpTrigger(): Boolean {
        if (intent != null && intent.hasExtra(getString(R.string.pii_otp_trigger_action)) &&
            intent.getStringExtra(getString(R.string.pii_otp_trigger_action)) ==
            getString(R.string.pii_trigger)
        ) {
            return true
        }

        return false
    }

    /**
     * Only the positive button acts: it updates monitoring for the current email, sets a cancelled
     * result and follows the same route as a back from the OTP fragment. The negative button
     * leaves the activity as it is.
     */
    private fun showEnrollDialog() {
        val enrollDialog = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later))
        IdentityTwoCTADialog.getInstance(enrollDialog, object : ConfirmationDialogListener {
            override fun onPositiveButtonClicked() {
                updateVaultMonitoring(DwsStateManager.getInstance(applicationContext).currentMailAddress)
                setResult(Activity.RESULT_CANCELED)
                navigateAfterBack()
            }

            override fun onNegativeButtonClicked() {

            }
        }).let {
            it.show(
                supportFragmentManager,
                "OTPVerificationActivity"
            )
        }
    }

    /**
     * Any local broadcast with action REMOVED_ASSET_FROM_VAULT closes this screen without showing
     * the enroll dialog.
     */
    private val removedAssetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(EmailListFragment.TAG, "onReceive of local broadcast to not show back press dialog")
            finish()
        }
    }

    private fun registerAssetReceiver() {
        val broadCastManager = LocalBroadcastManager.getInstance(this)
        broadCastManager.registerReceiver(
            removedAssetReceiver, IntentFilter(
            "REMOVED_ASSET_FROM_VAULT"))
    }

    private fun unregisterAssetReceiver() {
        val broadCastManager = LocalBroadcastManager.getInstance(this)
        broadCastManager.unregisterReceiver(removedAssetReceiver)
    }

    /**
     * The argument is only compared with the primary email, and the update always sends the
     * current email. For example, if the current email equals the primary one, the type becomes
     * id_onboarding; otherwise it becomes monitor_new_email.
     */
    private fun updateVaultMonitoring(email: String) {
        if (DwsStateManager.getInstance(this).primaryEmail == email) {
            vaultViewModel.updateMonitoringType(
                DwsStateManager.getInstance(this).currentMailAddress, "id_onboarding")
        } else {
            vaultViewModel.updateMonitoringType(
                DwsStateManager.getInstance(this).currentMailAddress, "monitor_new_email")
        }
    }

    /**
     * A subscription-only launch matches no branch and keeps the field's earlier value, which
     * starts as the upgrade screen name.
     */
    private fun resolveScreenName(): String {
        if (isRegistrationTrigger())
            screenName = "Identity_Enrollment_Upgrade_Screen"
        else if (isWhatsNewEnrollTrigger())
            screenName = "Identity_Enrollment_From_Whats_New_Screen"
        else if (isPiiOtpTrigger())
            screenName = "Identity-Breach_Details"
        return screenName
    }

    private fun trackScreenView() {
        screenName = resolveScreenName()
        // The report is built and sent only when the session allows data collection. The "launched
        // from messaging" extra defaults to false when absent.
        ReportSessionImpl(this).let { reportSender ->
            if (reportSender.isCollectionEnabled) {
                val messagingUpgrade =
                    intent.getBooleanExtra("launched from messaging", false)
                AnalyticsHelper.createReport(
                    this@OTPVerificationActivity,
                    "Identity-Verification_Page",
                    screenName,
                    "dashboard",
                    messagingUpgrade
                ).let {
                    reportSender.send(it)
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "sendOtpScreenEvent $it")
                    }
                }
            }
        }
    }
}
