/*
 * Shows the result of a basic dark-web scan that found breaches: the scanned email and a capped
 * breach count. On continue it runs a one-button dialog and then a hand-off. The trigger action
 * given to launch travels as an intent extra, keyed by a string resource. It is read again for
 * both analytics events and for PostRegistrationDelegateActivity. Control runs from the continue
 * click, to the click event, to the dialog, then to the delegate activity, and finally to finish.
 */
package com.zenrivio.activities.identity.activities

import android.content.Context
import android.text.Html
import android.os.Bundle
import com.zenrivio.activities.PostRegistrationDelegateActivity
import com.zenrivio.activities.identity.dialogs.OneCTADialog
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.quavevex.suite.R
import com.quavevex.suite.databinding.ActivityBasicDarkWebBreachFoundBinding

class BasicDarkWebBreachFoundActivity : BaseActivity() {
    companion object {
        /**
         * triggerAction may be null. It is stored under the key from R.string.last_trigger_action,
         * and every reader in this class uses that same key.
         */
        fun launch(ctx: Context, triggerAction: String?) {
            ctx.startActivity(
                IntentFactory.create(ctx, BasicDarkWebBreachFoundActivity::class.java).apply {
                    putExtra(
                        ctx.getString(R.string.last_trigger_action), triggerAction
                    )
                }
            )
        }
    }

    private lateinit var binding: ActivityBasicDarkWebBreachFoundBinding

    private val tag = BasicDarkWebBreachFoundActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBasicDarkWebBreachFoundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.continueButton.setOnClickListener {
            trackContinueClick()
            // The click is tracked before the dialog appears, so it is recorded even if the
            // dialog's button is never pressed.
            showBreachDialog()
        }

        // This is sent once per onCreate, so a recreated activity sends the scan-result event
        // again.
        trackScanResults()
    }

    private fun showBreachDialog() {
        // The lambda passed here runs navigateAfterDialog, and "addressing_breaches" is the
        // fragment tag the dialog is shown under.
        OneCTADialog.create(
            ConfirmationDialogData(
                getString(R.string.basic_scan_dialog_breaches_title),
                getString(R.string.basic_scan_dialog_breaches_body),
                getString(R.string.got_it),
                null
            ), {
            navigateAfterDialog()
        }).show(supportFragmentManager, "addressing_breaches")
    }

    private fun navigateAfterDialog() {
        PostRegistrationDelegateActivity.start(
            this,
            true,
            intent.getStringExtra(getString(R.string.last_trigger_action))
        )

        // Finishing removes this result screen, so leaving the next screen does not come back to
        // it.
        finish()
    }

    override fun onStart() {
        super.onStart()

        // The count is bound in onStart rather than onCreate, so the email and count are read from
        // IdentityStorage again each time the screen becomes visible.
        bindBreachCount()
        Logger.log(tag, "onStart called")
    }

    private fun bindBreachCount() {
        binding.titleView.text = IdentityStorage.getInstance(this@BasicDarkWebBreachFoundActivity).getBasicScanEmail()

        val breachCount = IdentityStorage.getInstance(this@BasicDarkWebBreachFoundActivity).getBreachCount()
        // Counts above 99 show as "99+". For example, 150 gives "99+", 99 gives "99" and 0 gives
        // "0".
        val breachCountDisplayVal = breachCount.takeIf { it > 99 }?.let { "99+" } ?: breachCount.toString()
        // The resource is used as a format string whose placeholder takes the display value. The
        // result is then parsed as HTML so that any markup in the string is rendered.
        val breachCountSubtitleText = String.format(getString(R.string.basic_scan_breach_count_title), breachCountDisplayVal)

        val subtitle = Html.fromHtml(
            breachCountSubtitleText
        )

        binding.breachCountView.text = subtitle
    }

    private fun trackScanResults() {
        AnalyticsHelper.trackEvent(
            this@BasicDarkWebBreachFoundActivity,
            "mms_dwm_scan_results",
            intent.getStringExtra(getString(R.string.last_trigger_action)),
            "dwm_scan_result_breach_found"
        )
    }

    private fun trackContinueClick() {
        AnalyticsHelper.trackEvent(
            this@BasicDarkWebBreachFoundActivity,
            "mms_dwm_scan_continue_clicked",
            intent.getStringExtra(getString(R.string.last_trigger_action)),
            "dwm_scan_result_breach_found"
        )
    }
}
