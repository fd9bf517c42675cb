/*
 * Result screen for a basic dark-web scan that found no breaches. It extends
 * BaseDarkWebScanResultActivity and sends one analytics event when created. Its onContinueClicked
 * override shows the progress dialog and opens the dashboard.
 */
package com.zenrivio.activities.identity.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zenrivio.activities.DashboardActivity
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.app.IntentFactory
import com.quavevex.suite.R

class DarkWebBasicScanNoBreachActivity: BaseDarkWebScanResultActivity() {

    companion object {

        fun launch(ctx: Context, triggerAction: String?) {
            ctx.startActivity(
                IntentFactory.create(ctx, DarkWebBasicScanNoBreachActivity::class.java).apply {
                    // With SINGLE_TOP, an instance already on top is reused rather than stacked
                    // again, and NO_ANIMATION suppresses the transition.
                    flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(
                        ctx.getString(R.string.last_trigger_action), triggerAction
                    )

                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The event has the same name as the breach-found screen's result event, and it is told
        // apart by the "dwm_scan_result_no_breach" label.
        trackNoBreachResult()
    }

    override fun onContinueClicked() {
        // Nothing in this method dismisses the dialog or finishes this activity.
        getProgressDialog().show()
        DashboardActivity.launch(this@DarkWebBasicScanNoBreachActivity)
    }

    private fun trackNoBreachResult() {
        AnalyticsHelper.trackEvent(
            this@DarkWebBasicScanNoBreachActivity,
            "mms_dwm_scan_results",
            intent.getStringExtra(getString(R.string.last_trigger_action)),
            "dwm_scan_result_no_breach"
        )
    }

}
