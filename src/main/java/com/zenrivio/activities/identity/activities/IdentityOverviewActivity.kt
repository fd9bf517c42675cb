/*
 * Hosts the identity overview fragment and sends a screen-view analytics event each time the
 * activity is created. On back press it first notifies every attached fragment that implements
 * PopBackStackListener. If no back stack entries remain, it runs the base back handling and then
 * starts either the dashboard or the components screen, chosen by a primary-email extra.
 * onNewIntent stores each new intent so that this later check reads the latest extras.
 */
package com.zenrivio.activities.identity.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.commit
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.fragments.IdentityOverviewFragment
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.fragment.toolkit.PopBackStackListener
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class IdentityOverviewActivity : BaseActivity(), ActionBarListener2, ActivityPlugin {

    private val logTag: String = IdentityOverviewActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breach_info)
        // The report is sent before the fragment is committed, and it goes out on every onCreate.
        reportEnrolledScreen()
        // replace leaves at most one overview fragment in the container, even if one is already
        // there.
        supportFragmentManager.commit {
            replace(R.id.identityOverviewContainer,
                    IdentityOverviewFragment.newInstance())
        }

    }

    override fun onNewIntent(intent: Intent) {
        // Without setIntent, getIntent would keep returning the first launch intent, and
        // isPrimaryEmailFlow would read stale extras.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onBackPressed() {
        // Listeners are told before the stack count is checked, so they run both when a fragment
        // pops and when the activity leaves.
        supportFragmentManager.fragments.forEach {
            if (it is PopBackStackListener) {
                it.onPopBackStack()
            }
        }
        // An empty stack means the base handling finishes this screen. The next screen is started
        // right after.
        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()

            if(isPrimaryEmailFlow()){
                openDashboard()
            }else{
                openComponentsActivity()
            }
        } else {
            super.onBackPressed()
        }

    }

    private fun isPrimaryEmailFlow(): Boolean {
        // True only when the extra exists and equals the primary_email_flow string; otherwise the
        // components screen is chosen.
        if(intent!=null && intent.hasExtra(getString(R.string.primary_email_trigger_action))){
            return intent.getStringExtra(getString(R.string.primary_email_trigger_action)) == getString(R.string.primary_email_flow)
        }
        return false
    }

    private fun openComponentsActivity() {
        val intent = QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(this)
        // SINGLE_TOP reuses the components screen if it is already on top, and NO_ANIMATION
        // suppresses the transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra(getString(R.string.identity_homepage_trigger_action),
                getString(R.string.identity_home_page))
        startActivity(intent)
    }

    private fun openDashboard() {
        // CLEAR_TOP with SINGLE_TOP brings an existing dashboard forward and drops the screens
        // above it.
        val intent = IntentFactory.get(this,"mcafee.vzwmms.intent.action.dashboard")
            .setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        startActivity(intent)
        finish()
    }

    private fun reportEnrolledScreen() {
        // The key contains spaces and must match the sender exactly; when absent it defaults to
        // false.
        val isLoadedFromMessaging: Boolean = intent.getBooleanExtra("launched from messaging", false)
        val context: Context = this
        val session: ReportSession = ReportSessionImpl(context)
        // When sessions are disabled, no report is built or logged.
        if (!session.isEnabled) {
            return
        }

        val report: Report = AnalyticsHelper.createReport(
            context,
            "Identity-Enrolled_Home_Page",
            "Digital-Secure_Dashboard",
            "dashboard",
            isLoadedFromMessaging
        )

        session.send(report)

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "sendIdentityEnrolledScreenEvent $report")
        }
    }
}
