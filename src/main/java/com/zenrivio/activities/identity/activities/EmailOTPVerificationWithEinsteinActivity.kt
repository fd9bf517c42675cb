/*
 * Hosts the email OTP verification fragment, passing it the launch intent's extras, and turns the
 * fragment's callbacks into an activity result and a finish. Back navigation takes one of two
 * paths. Launches marked with the PII trigger extra close at once. Every other launch first shows
 * a two-button enroll dialog, whose primary button sends a cancel analytics event and closes with
 * RESULT_CANCELED. The email field is filled in onCreate and read later by reportValidationCancel,
 * so the event carries it only after onCreate has run.
 */
package com.zenrivio.activities.identity.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.additionalelements.add.DWAddEmailFragment
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.activities.identity.fragments.EmailOTPVerificationFragmentWithEinstein
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.app.BaseActivity
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.quavevex.suite.R

class EmailOTPVerificationWithEinsteinActivity : BaseActivity(),
    ActionBarListener2,
    EmailOTPVerificationFragmentWithEinstein.VerificationListener,
    ActivityPlugin {

    private val logTag: String = EmailOTPVerificationWithEinsteinActivity::class.java.simpleName

    /**
     * Kept from the launch intent so the cancel analytics event can attach it as hit_hash_1; it
     * stays empty when the "key_email" extra is missing.
     */
    private var email: String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        email = intent.getStringExtra("key_email") ?: ""
        val transactionId: String = intent.getStringExtra("key_transactionId") ?: ""
        // The safe cast means a missing extra, or one of another type, falls back to
        // EMAIL_VERIFICATION rather than throwing.
        val otpType: EmailOTPVerificationFragmentWithEinstein.OTPType = intent.getSerializableExtra("otp_type") as? EmailOTPVerificationFragmentWithEinstein.OTPType
            ?: EmailOTPVerificationFragmentWithEinstein.OTPType.EMAIL_VERIFICATION
        val refBreachId: String = intent.getStringExtra("breach_ref_id") ?: ""
        val assetPublicid: String = intent.getStringExtra("Key_asset_publicid") ?: ""

        // Every extra defaults to an empty string when absent, so the fragment always gets
        // non-null values placed into R.id.main_content.
        EmailOTPVerificationFragmentWithEinstein.show(
            R.id.main_content,
            supportFragmentManager,
            email,
            transactionId,
            otpType,
            refBreachId,
            assetPublicid
        )
    }

    /**
     * isSuccess is not read here; every call opens the add-email fragment on the same fragment
     * manager.
     */
    override fun onEmailChangeRequested(isSuccess: Boolean) {
        DWAddEmailFragment.show(supportFragmentManager)
    }

    override fun onVerificationSucceeded() {
        setResult(RESULT_OK)
        finishWithSuccess()
    }

    /**
     * Reports RESULT_CANCELED to the caller even though enrollment was accepted, then finishes.
     */
    override fun onEnrollmentAccepted() {
        setResult(Activity.RESULT_CANCELED)
        closeScreen()
    }

    private fun finishWithSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * PII-triggered launches leave right away; all others must go through the enroll dialog before
     * the screen closes.
     */
    override fun onBackPressed() {
        if(isPiiTriggered()){
            finish()
        } else {
            showEnrollDialog()
        }

    }

    /**
     * Takes the same branch as onBackPressed, and the base class's return value is passed through
     * unchanged.
     */
    override fun onCustomBackPressed(): Boolean {
        if(isPiiTriggered()){
            finish()
        } else{
            showEnrollDialog()
        }
        return super.onCustomBackPressed()
    }

    /**
     * True only when the trigger extra exists and equals the pii_trigger string; a missing extra
     * or any other value gives false.
     */
    private fun isPiiTriggered(): Boolean {
        if(intent!=null && intent.hasExtra(getString(R.string.pii_otp_trigger_action))){
            return intent.getStringExtra(getString(R.string.pii_otp_trigger_action)) == getString(R.string.pii_trigger)
        }
        return false
    }

    private fun showEnrollDialog() {
        val confirmData = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        // Only the primary button acts: it reports, sets RESULT_CANCELED and finishes. The
        // secondary button does nothing here.
        IdentityTwoCTADialog.newInstance(confirmData,
            object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    reportValidationCancel()
                    setResult(Activity.RESULT_CANCELED)
                    closeScreen()
                }

                override fun onSecondaryButtonClick() = Unit
            }).show(
            supportFragmentManager,
            logTag
        )
    }

    fun reportValidationCancel() {
        val context: Context = this
        val session: ReportSession = ReportSessionImpl(context)
        // With analytics sessions disabled, nothing is built or sent.
        if (!session.isEnabled) {
            return
        }
        // The event holds fixed field values, and only the email varies between sends.
        val report: Report = AnalyticsHelper.createEvent(context)
        report.putField("hit_type", "event")
        report.putField("event", "email_validation_cancel")
        report.putField("feature", "life_cycle")
        report.putField("category", "protection")
        report.putField("action", "email_validation_cancel")
        report.putField("trigger", "monitor_new_email")
        report.putField("engagement_interactive", "true")
        report.putField("screen", "Identity-Email_Verification-Enter_Code")
        report.putField("label", "success")
        report.putField("hit_hash_1",email)
        session.send(report)
    }
}
