/*
 * Shows the error screen for a failed email verification, with the failure code taken from the
 * launching intent's "otp_error_code" extra. Views are looked up right after super.onCreate, so
 * the base class must have set the content view by then. Retry closes the screen so the caller is
 * back on top. The not-now button, made visible here, opens a two-button dialog: the primary
 * button closes the screen and the secondary button jumps to the dashboard.
 */
package com.zenrivio.activities.identity.activities.errors

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.app.IntentFactory
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R

class OtpErrorActivity : BaseErrorActivity() {

    private val TAG = OtpErrorActivity::class.java.simpleName
    lateinit var viewModel: IdentityViewModel

    private lateinit var breachViewModel: BreachViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)

        setTitle(getString(R.string.dw_email_verification))
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_verification_failed_message)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.VISIBLE
        // Unlike the breach-count screen, no default code is substituted when this extra is
        // missing.
        val errorCode = intent.getStringExtra("otp_error_code")
        val errorView = findViewById<VZWTextView>(R.id.error_code)
        errorView.text = getString(R.string.dwm_error_code, errorCode)
    }

    override fun onClick(v: View?) {
        // The !! throws if a click arrives with no view; ids other than the two below do nothing.
        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                // Both branches dismiss the progress dialog first, so it is not left showing over
                // the finished screen or under the exit dialog.
                progressDialog.dismiss()
                finish()
            }
            R.id.error_not_now -> {
                progressDialog.dismiss()
                showExitDialog()
            }
        }
    }

     /**
      * The primary button ("ok, let's do it") finishes this screen, and the secondary button
      * ("will do later") leaves for the dashboard.
      */
     override fun showExitDialog() {

        val data = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )

        // TAG doubles as the fragment tag under which the dialog is added to the fragment manager.
        IdentityTwoCTADialog.newInstance(
            data, object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    finish()
                }

                override fun onSecondaryButtonClick() {
                    openDashboard()
                }
            }).show(supportFragmentManager, TAG)
    }

    private fun openDashboard() {
        // CLEAR_TOP with SINGLE_TOP reuses a dashboard already in the task and drops the
        // activities above it instead of stacking a new one; finish() then removes this screen as
        // well.
        val intent = IntentFactory.get(this, "mcafee.vzwmms.intent.action.dashboard")
            .setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(intent)
        finish()
    }

}
