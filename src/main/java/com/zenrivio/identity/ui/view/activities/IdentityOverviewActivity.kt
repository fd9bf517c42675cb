/*
 * Hosts the identity overview screen. onCreate sets the layout, sends a screen-view analytics
 * report and places IdentityOverviewFragment in its container. At the root, back first runs the
 * default back handling and then opens the dashboard or the identity home page, depending on a
 * launch extra.
 */
package com.zenrivio.identity.ui.view.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zenrivio.actionbar.BackButtonProvider
import com.zenrivio.activityplugins.ResponseListener
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.InternalIntent
import com.zenrivio.identity.R
import com.zenrivio.identity.ui.view.fragments.IdentityOverviewFragment
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.ixsarix.utils.QuaveVexIntents

class IdentityOverviewActivity : BaseActivity(), BackButtonProvider, ResponseListener {
    private val logTag : String = IdentityOverviewActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breach_info)
        // No savedInstanceState check, so the report is sent and the fragment replaced on every
        // creation, including recreation.
        sendIdentityEnrolledScreenEvent()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.identityOverviewContainer, IdentityOverviewFragment.newInstance())
        fragmentTransaction.commit()

    }

    override fun onBackPressed() {

        // With an empty back stack the default handling closes the screen; any stacked fragment is
        // just popped.
        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
            if (isPrimaryEmailFlow()) {
                openDashboard()
            } else {
                openIdentityHomePage()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * True only when the intent carries the trigger-action extra and it equals the
     * primary_email_flow string; a missing extra gives false.
     */
    private  fun isPrimaryEmailFlow():Boolean{
        var primaryEmailFlow = false
        val intent = intent
        if (intent != null) {
            if (intent.hasExtra(getString(R.string.primary_email_trigger_action))
             && intent.getStringExtra(getString(R.string.primary_email_trigger_action)) == getString(R.string.primary_email_flow)) {
                primaryEmailFlow = true
            }
        }
        return primaryEmailFlow
    }


    private fun openIdentityHomePage() {
        val intent =
            QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(this)
        // SINGLE_TOP reuses the home activity if it is already on top, and NO_ANIMATION skips the
        // transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra(
            getString(R.string.identity_homepage_trigger_action),
            getString(R.string.identity_home_page)
        )
        startActivity(intent)
    }

    private fun openDashboard(){
        // CLEAR_TOP with SINGLE_TOP returns to an existing dashboard instance and drops activities
        // above it.
        val intent: Intent = InternalIntent.get(this,"mcafee.vzwmms.intent.action.dashboard")
            .setFlags(
                Intent.FLAG_ACTIVITY_NO_ANIMATION or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(intent)
        finish()
    }


    private fun sendIdentityEnrolledScreenEvent() {
        // Defaults to false when the extra is absent, and goes to the report as its last argument.
        val fromMesaging =  intent.getBooleanExtra("launched from messaging",false)
        val reportSender: ReportSession = ReportSessionImpl(this)
        // When reporting is disabled, nothing is built, sent or logged.
        if (reportSender.isEnabled) {
            val report: Report = AnalyticsHelper.createReport(
                this,
                "Identity-Enrolled_Home_Page",
                "Digital-Secure_Dashboard", "dashboard", fromMesaging
            )
            reportSender.send(report)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "sendIdentityEnrolledScreenEvent $report")
            }
        }
    }


}
