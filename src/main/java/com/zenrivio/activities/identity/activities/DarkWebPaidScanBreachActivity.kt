/*
 * Result screen for a paid dark-web scan. On continue it picks the next step from stored identity
 * state. launch records, as boolean extras, whether the user came from the what's-new path or the
 * catalog, and it reuses a top instance without animation.
 */
package com.zenrivio.activities.identity.activities

import android.content.Context
import android.content.Intent
import com.zenrivio.activities.DashboardActivity
import com.zenrivio.app.IntentFactory
import com.zenrivio.identity.utils.storage.IdentityStorage

class DarkWebPaidScanBreachActivity : BaseDarkWebScanResultActivity() {

    companion object {
        fun launch(ctx: Context, isFromWhatsNew: Boolean, isFromCatalog: Boolean) {
            ctx.startActivity(
                IntentFactory.create(ctx, DarkWebPaidScanBreachActivity::class.java).apply {
                    putExtra("isFromWhatsNew", isFromWhatsNew)
                    putExtra("isFromCatalog", isFromCatalog)
                    flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                }


            )
        }
    }

    override fun onContinueClicked() {
        getProgressDialog().show()
        // The order of these checks matters. If breaches cannot be shown or the enrollment state
        // equals 6, the flow ends before the count is read. Otherwise a count of 0 leads to the
        // no-breach screen, and any other count leads to the breach screen.
        if (!canShowBreaches() || IdentityStorage.getInstance(this@DarkWebPaidScanBreachActivity).getEnrollmentState() == 6) {
            finishFlow()
        } else if (IdentityStorage.getInstance(this@DarkWebPaidScanBreachActivity).getBreachCount() == 0) {
            showNoBreachScreen()
        } else {
            showBreachScreen()
        }
    }

    /**
     * Back opens the dashboard and closes this screen instead of returning to the previous
     * activity.
     */
    override fun onBackPressed() {
        DashboardActivity.launch(this@DarkWebPaidScanBreachActivity)
        finish()
    }
}
