/*
 * Runs a one-time-passcode step for an email address and then sends the user to the next screen.
 * onCreate reads the current address and the flow type from IdentityStorage. If both are present,
 * it puts a DarkWebVerificationFragment in main_content, which reports back through setLoading,
 * onPrimaryChanged and onEnrollRequested. The next screen depends on which trigger extra the
 * launching intent carries, tested by the is...Trigger helpers in a fixed order. The asset-removed
 * receiver is registered in onResume and unregistered in onPause, so it only acts while the screen
 * is in the foreground.
 */
package com.zenrivio.activities.identity.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elmetor.analytics.api.Track
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.activities.identity.dialogs.EditEmailDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.activities.identity.fragments.DarkWebVerificationFragment
import com.zenrivio.activities.identity.fragments.EmailListFragment
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.rating.AppRatingPrompt
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class OTPVerificationActivity : BaseActivity(), ActionBarListener2, DarkWebVerificationFragment.FragmentListener, ActivityPlugin {

    /**
     * Set in onCreate after sendOtpScreenEvent has run. It is used by sendVerifiedEmailToVault,
     * which runs from a dialog button shown after onCreate.
     */
    private lateinit var vaultViewModel: VaultViewModel
    private val logTag: String = OTPVerificationActivity::class.java.simpleName
    /**
     * Analytics screen name. fetchScreenName overwrites it for registration, what's-new and PII
     * launches, and keeps this value otherwise, for example on a subscription launch.
     */
    private var screenName: String = "Identity_Enrollment_Upgrade_Screen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        // Sent before the ViewModel and fragment exist, because it reads only the intent and the
        // report settings.
        sendOtpScreenEvent()
        vaultViewModel = ViewModelProvider(this)[VaultViewModel::class.java]

        val email = IdentityStorage.getInstance(this).currentMailAddress
        val type = IdentityStorage.getInstance(this).otpFlow
        val intent = intent
        // If the address or flow type is missing, no fragment is added: the toast shows and the
        // activity stays open.
        if (email.isNullOrEmpty() || type.isNullOrEmpty() || intent == null) {
            Toast.makeText(this, "Improper State $email and $type", Toast.LENGTH_SHORT).show()
        } else {
            // Uses replace rather than add, so a recreated activity swaps out any restored
            // fragment in main_content instead of stacking a second one.
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.main_content, DarkWebVerificationFragment.newInstance(email, type))
            transaction.commit()
        }
    }

    /**
     * The flag chooses the path. True hands off to the enroll screen through failedResendOTP and
     * closes this one. False opens EditEmailDialog for the current address, passing false as its
     * first argument.
     */
    override fun setLoading(isShown: Boolean) {
        if (isShown) {
            failedResendOTP()
        } else {
            val email = IdentityStorage.getInstance(this).currentMailAddress
            val dialog = EditEmailDialog(isShown, email)
            dialog.show(supportFragmentManager, dialog.logTag)
        }
    }

    /**
     * The result is set before navigating, because handleNavigation finishes this activity or
     * starts another in every branch.
     */
    override fun onPrimaryChanged() {
        setResult(Activity.RESULT_OK)
        handleNavigation()
    }

    override fun onEnrollRequested() {
        setResult(Activity.RESULT_CANCELED)
        navigateOnCancel()
    }

    /**
     * Checks run top to bottom and the first match wins: subscription, then PII, then
     * email-collection or what's-new, and with none the screen finishes. After any branch the
     * rating prompt is shown, even though finish or startActivity has already been called.
     */
    private fun handleNavigation() {
        when {
            isSubscriptionTrigger() -> {
                val breachCount = IdentityStorage.getInstance(this).breachCount
                // A zero count records a breach-count attribute of "0" and opens the dashboard.
                // Any other count, such as 3, opens the identity overview instead.
                if (breachCount == 0) {
                    Track.userAttribute().add("product_active_breach_count", "0").finish()
                    openDashboardPage()
                } else {
                    openIdentityOverviewScreen()
                }
            }
            isPiiOtpTrigger() -> finish()
            isEmailCollectionEnrollTrigger() || isWhatsNewEnrollTrigger() -> openIdentityOverviewScreen()
            else -> finish()
        }
        Logger.debug(logTag, "AppReviewRating call")
        AppRatingPrompt(this).show()
    }

    /**
     * Cancel route: registration, what's-new and subscription launches all go to the dashboard,
     * tested in that order. PII launches and all others just finish.
     */
    private fun navigateOnCancel() {
        when {
            isRegistrationTrigger() -> openDashboardPage()
            isWhatsNewEnrollTrigger() -> openDashboardPage()
            isSubscriptionTrigger() -> openDashboardPage()
            isPiiOtpTrigger() -> finish()
            else -> finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so each resume registers the receiver once and
        // each pause removes it.
        registerAssetRemovedReceiver()
    }

    override fun onPause() {
        super.onPause()
        unRegisterAssetRemovedReceiver()
    }

    /**
     * PII launches close at once. Every other launch first asks through a dialog whether to stop
     * enrolling.
     */
    override fun onBackPressed() {
        if (isPiiOtpTrigger()) {  //PII flow
            finish()
        } else {
            showBackNavigationDialog()
        }
    }

    override fun onCustomBackPressed(): Boolean {
        if (isPiiOtpTrigger()) {  //PII flow
            finish()
        } else {
            showBackNavigationDialog()
        }
        // The super result is returned after this method has already finished the activity or
        // shown the dialog.
        return super.onCustomBackPressed()
    }

    private fun failedResendOTP() {
        // SINGLE_TOP reuses an enroll screen already on top. The extras mark the hop as coming
        // from OTP verification with the change-email trigger, and the catalog flag is passed on
        // only when this screen received it.
        val identityIntent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(this)
        identityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        identityIntent.putExtra("isFromOTPVerification", true)
        identityIntent.putExtra(getString(R.string.last_trigger_action),
                getString(R.string.otp_verification_change_email_flow))
        if (isFromCatalog()) identityIntent.putExtra("isFromCatalog", true)
        startActivity(identityIntent)
        finish()
    }

    private fun openDashboardPage() {
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing dashboard and reuses that
        // instance rather than pushing a new one.
        val dashboardIntent = IntentFactory.get(this, "mcafee.vzwmms.intent.action.dashboard")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(dashboardIntent)
        finish()
    }

    private fun openIdentityOverviewScreen() {
        val intent = QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.getIntentObj(applicationContext)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra(getString(R.string.primary_email_trigger_action),
                getString(R.string.primary_email_flow))
        startActivity(intent)
        finish()
    }

    /**
     * Each trigger check needs the extra to be present and equal to its matching string resource.
     * A missing intent, a missing extra or any other value yields false.
     */
    private fun isRegistrationTrigger(): Boolean {
        return intent != null && intent.hasExtra(getString(R.string.last_trigger_action)) &&
                intent.getStringExtra(getString(R.string.last_trigger_action)) == getString(R.string.registration)
    }

    private fun isSubscriptionTrigger(): Boolean {
        return intent != null && intent.hasExtra(getString(R.string.subscription_trigger_action)) &&
                intent.getStringExtra(getString(R.string.subscription_trigger_action)) == getString(R.string.subscription)
    }

    private fun isWhatsNewEnrollTrigger(): Boolean {
        return intent != null && intent.hasExtra(getString(R.string.whats_new_enroll_trigger_action)) &&
                intent.getStringExtra(getString(R.string.whats_new_enroll_trigger_action)) == getString(R.string.whats_new_enroll)
    }

    private fun isPiiOtpTrigger(): Boolean {
        return intent != null && intent.hasExtra(getString(R.string.pii_otp_trigger_action)) &&
                intent.getStringExtra(getString(R.string.pii_otp_trigger_action)) == getString(R.string.pii_trigger)
    }

    private fun isEmailCollectionEnrollTrigger(): Boolean {
        return intent != null && intent.hasExtra(getString(R.string.email_collection_enroll_user_trigger_action)) &&
                intent.getStringExtra(getString(R.string.email_collection_enroll_user_trigger_action)) == getString(R.string.email_collection_enroll)
    }

    /**
     * A missing intent or extra counts as false.
     */
    private fun isFromCatalog(): Boolean = intent?.getBooleanExtra("isFromCatalog", false) ?: false

    private fun showBackNavigationDialog() {
        val confirmationDialogData = ConfirmationDialogData(
                getString(R.string.enroll_dialog_title),
                getString(R.string.enroll_dialog_content),
                getString(R.string.ok_lets_do_it),
                getString(R.string.no_will_do_later))

        // The primary button has no body here, so this activity takes no action when it is chosen.
        IdentityTwoCTADialog.newInstance(confirmationDialogData, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
            }

            // Leaving records the current address's source in the vault, marks the result
            // cancelled and then follows the cancel route.
            override fun onSecondaryButtonClick() {
                val identityStorage = IdentityStorage.getInstance(applicationContext)
                val currentEmail = identityStorage.currentMailAddress
                sendVerifiedEmailToVault(currentEmail)
                setResult(Activity.RESULT_CANCELED)
                navigateOnCancel()
            }
        }).show(supportFragmentManager, "OTPVerificationActivity")
    }

    // Closes this screen when an asset has been removed from the vault
    private val localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The broadcast's contents are ignored; any event matching the filter closes the screen.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.debug(EmailListFragment.TAG, "onReceive of local broadcast to not show back press dialog")
            finish()
        }
    }

    private fun registerAssetRemovedReceiver() {
        val lbm = LocalBroadcastManager.getInstance(this@OTPVerificationActivity)
        // The action string must match the sender's exactly, and only broadcasts sent through
        // LocalBroadcastManager inside this process arrive here.
        lbm.registerReceiver(localReceiver, IntentFilter("REMOVED_ASSET_FROM_VAULT"))
    }

    private fun unRegisterAssetRemovedReceiver() {
        val lbm = LocalBroadcastManager.getInstance(this@OTPVerificationActivity)
        lbm.unregisterReceiver(localReceiver)
    }

    private fun sendVerifiedEmailToVault(currentEmail: String) {
        // The tag depends on whether the given address equals the stored primary email: equal
        // gives id_onboarding, otherwise monitor_new_email. The address that gets recorded is read
        // from storage again on the next line.
        val isPrimaryEmail = IdentityStorage.getInstance(this).primaryEmail == currentEmail
        val mailAddress = IdentityStorage.getInstance(this).currentMailAddress
        vaultViewModel.recordEmailSource(mailAddress, if (isPrimaryEmail) "id_onboarding" else "monitor_new_email")
    }

    /**
     * Order decides ties: a registration extra wins over what's-new and PII. The caller relies on
     * the field being updated, not on the returned value.
     */
    private fun fetchScreenName(): String {
        when {
            isRegistrationTrigger() -> screenName = "Identity_Enrollment_Upgrade_Screen"
            isWhatsNewEnrollTrigger() -> screenName = "Identity_Enrollment_From_Whats_New_Screen"
            isPiiOtpTrigger() -> screenName = "Identity-Breach_Details"
        }
        return screenName
    }

    private fun sendOtpScreenEvent() {
        fetchScreenName()
        val reportSession: ReportSession = ReportSessionImpl(this)
        // When reporting is disabled, no report is built or sent.
        if (reportSession.isEnabled) {
            // Defaults to false when the extra is absent. Unlike the trigger helpers, this reads
            // intent without a null check.
            val isFromMessaging = intent.getBooleanExtra("launched from messaging", false)
            val report = AnalyticsHelper.createReport(this, "Identity-Verification_Page", screenName, "dashboard", isFromMessaging)
            reportSession.send(report)
            // The loggable check avoids building the debug string when debug logging is off.
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendOtpScreenEvent " + report)
            }
        }
    }
}
