/*
 * Runs phone number OTP verification. onCreate takes the phone number, label and transaction ID
 * from intent extras, plus the OTP flow from IdentityStorage, and shows
 * DWPhoneOTPVerificationFragment in main_content. The fragment's VerificationListener callbacks
 * decide the outcome: a verification finishes with RESULT_OK, a confirmed change finishes with
 * RESULT_CANCELED, and a change request opens DWAddPhoneNumberFragment. Both back paths show a
 * confirmation dialog whose secondary button sends a cancel analytics event and closes with
 * RESULT_CANCELED.
 */
package com.zenrivio.activities.identity.activities

import android.app.Activity
import android.os.Bundle
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.activities.identity.additionalelements.add.DWAddPhoneNumberFragment
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.activities.identity.fragments.DWPhoneOTPVerificationFragment
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.quavevex.suite.R

class PhoneOTPVerificationActivity : BaseActivity(), ActionBarListener2,
    DWPhoneOTPVerificationFragment.VerificationListener, ActivityPlugin {

    /**
     * Kept after onCreate because the cancel report sends it as hit_hash_1.
     */
    private var phoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        // The !! operators make a missing phone, label or transaction ID extra throw
        // NullPointerException, so callers must supply all three.
        phoneNumber = intent.getStringExtra("Key_Phone")!!
        val phoneLabel = intent.getStringExtra("key_label")!!
        val transactionID = intent.getStringExtra("key_transactionId")!!
        val type = IdentityStorage.getInstance(this).otpFlow

        DWPhoneOTPVerificationFragment.show(
            R.id.main_content, supportFragmentManager,
            phoneNumber, phoneLabel, transactionID, type
        )
    }

    /**
     * Opens the add phone number fragment through the supportFragmentManager.
     */
    override fun onChangeEmail() {
        DWAddPhoneNumberFragment.show(supportFragmentManager)
    }

    override fun onVerified() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * RESULT_CANCELED tells the caller the number was not verified.
     */
    override fun onEmailChangeConfirmed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        showCancelConfirmation()
    }

    /**
     * Shows the same confirmation dialog as the system back press, then returns the base class
     * result unchanged.
     */
    override fun onCustomBackPressed(): Boolean {
        showCancelConfirmation()
        return super.onCustomBackPressed()
    }

    private fun showCancelConfirmation() {
        val confirmationDialogData = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        IdentityTwoCTADialog.newInstance(
            confirmationDialogData,
            object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                }

                // The cancel event is reported before the result is set and the screen closes.
                override fun onSecondaryButtonClick() {
                    reportPhoneValidationCancel()
                    setResult(Activity.RESULT_CANCELED)
                    closeScreen()
                }
            }
        ).show(supportFragmentManager, "OTPVerificationActivity")
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * Sends only when the report session is enabled. The fields describe a cancel event on the
     * enter-code screen, with label "success", trigger "monitor_new_phone" and the phone number
     * from onCreate as hit_hash_1.
     */
    fun reportPhoneValidationCancel() {
        val reportSession: ReportSession = ReportSessionImpl(this@PhoneOTPVerificationActivity)
        if (reportSession.isEnabled) {
            val report: Report = AnalyticsHelper
                .createEvent(this@PhoneOTPVerificationActivity)
            report.putField("hit_type", "event")
            report.putField("event", "mms_phone_validation_cancel")
            report.putField("feature", "life_cycle")
            report.putField("category", "protection")
            report.putField("action", "mms_phone_validation_cancel")
            report.putField("trigger", "monitor_new_phone")
            report.putField("engagement_interactive", "true")
            report.putField("screen", "Identity-Phone_Verification-Enter_Code")
            report.putField("label", "success")
            report.putField("hit_hash_1", phoneNumber)
            reportSession.send(report)
        }
    }

}
