/*
 * Asks the user to confirm dark-web monitoring enrollment after an upgrade. The title and subtitle
 * are worded for an account-level or a line-level plan. The isAccountLevel extra set by start
 * drives both texts and an analytics label. Tapping enroll sends a confirmation report, shows a
 * progress dialog and passes the stored basic-scan email to IdentityDelegate, which is built with
 * that same dialog. Back goes to the dashboard rather than to the previous screen.
 */
package com.zenrivio.activities.identity.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.delegate.DarkWebBasicScan
import com.zenrivio.activities.identity.delegate.IdentityDelegate
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.report.ReportSession
import com.zenrivio.verizon.settings.VerizonSettings
import com.quavevex.suite.R
import com.quavevex.suite.databinding.ActivityBasicScanPostUpgradeEnrollBinding

class BasicScanPostUpgradeEnrollActivity: BaseActivity(), ActionBarListener2, ActivityPlugin {

    companion object {
        fun start(ctx: Context, isAccountLevel: Boolean) {
            ctx.startActivity(
                IntentFactory.create(ctx, BasicScanPostUpgradeEnrollActivity::class.java).apply {
                    putExtra("isAccountLevel", isAccountLevel)
                }

            )
        }
    }

    private lateinit var binding: ActivityBasicScanPostUpgradeEnrollBinding
    /**
     * The dialog is lazy, so it is built once after the activity exists, and this single instance
     * is also handed to identityDelegate.
     */
    private val enrollProgressDialog: EnrollProgressDialog by lazy {
        EnrollProgressDialog(this@BasicScanPostUpgradeEnrollActivity)
    }

    private val identityDelegate: IdentityDelegate by lazy {
        // A ViewModelProvider scoped to this activity returns the same VaultViewModel across
        // configuration changes. The whole delegate is first built on the first enroll tap.
        val vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        IdentityDelegate(this,
            enrollProgressDialog,
            DarkWebBasicScan(
                VerizonSettings.getInstance(this@BasicScanPostUpgradeEnrollActivity)
            ),
            vaultViewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBasicScanPostUpgradeEnrollBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bindViews()
    }

    private fun bindViews() {
        binding.enrollButton.setOnClickListener {
            // The report is sent before enrollment starts, so it records the tap itself and not
            // the outcome of enrollment.
            reportEnrollConfirm()
            startEnrollment()
        }
        binding.titleView.text = getTitleText()
        binding.subtitleView.text = getSubtitleText()

    }

    private fun getTitleText(): String {
        return if (isAccountLevel) {
            getString(R.string.basic_scan_post_upgrade_al)
        } else {
            getString(R.string.basic_scan_post_upgrade_ll)
        }
    }

    private fun getSubtitleText(): CharSequence {
        return if (isAccountLevel) {
            // getText keeps any styled spans in the resource, whereas the title uses getString and
            // gets plain text.
            getText(R.string.dw_safewifi_account_level)
        } else {
            getText(R.string.dw_safewifi_line_level)
        }
    }

    /**
     * This is read from the intent on every access. A missing extra defaults to false, so a launch
     * without it is treated as line-level.
     */
    private val isAccountLevel: Boolean
        get() = intent.getBooleanExtra("isAccountLevel", false)

    private fun startEnrollment() {
        // The dialog is shown before enroll is called, so progress is visible while the delegate
        // works.
        enrollProgressDialog.show()
        val email = IdentityStorage.getInstance(this@BasicScanPostUpgradeEnrollActivity).getBasicScanEmail()
        identityDelegate.enroll(email)
    }

    /**
     * This replaces the default back behaviour entirely, so the previous activity is not shown
     * again.
     */
    override fun onBackPressed() {
        goToDashboard()
    }

    private fun goToDashboard() {
        // CLEAR_TOP combined with SINGLE_TOP reuses an existing dashboard instance and removes the
        // activities above it, instead of creating a new dashboard.
        IntentFactory.get(this@BasicScanPostUpgradeEnrollActivity, "mcafee.vzwmms.intent.action.dashboard")
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .also {
                startActivity(it)
            }
        finish()
    }

    private fun reportEnrollConfirm() {
        val reportSession: ReportSession = ReportSessionImpl(this)
        // When the session reports itself disabled, no report is built or sent.
        if (reportSession.isEnabled()) {
            val report: Report = AnalyticsHelper.createEvent(this)

            report.putField("hit_type", "event")
            report.putField("event", "mms_dwm_catalog_confirm")
            report.putField("trigger", "continue")
            report.putField("feature", "activation")
            report.putField("screen", "catalog_screen_package_confirmation")
            report.putField("category", "onboarding")
            report.putField("action", "mms_dwm_catalog_confirm")
            report.putField("label", if (isAccountLevel) "vzsecure_acct" else "vzsecure_line")
            // A first enroll time of zero or less counts as no earlier enrollment and gives
            // "new_user". Any positive time gives "existing_user".
            report.putField("hit_label_1", if (VerizonSettings.getInstance(this).getFirstEnrollTime() <= 0L) "new_user" else "existing_user")
            report.putField("engagement_interactive", "1")
            report.putField("userInitiated", "1")
            report.putField("desired", "1")
            reportSession.send(report)
        }
    }

    override fun showBackButton(): Boolean {
        return true
    }

}
