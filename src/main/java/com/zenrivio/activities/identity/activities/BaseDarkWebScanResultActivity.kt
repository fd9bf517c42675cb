package com.zenrivio.activities.identity.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.DashboardActivity
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.app.BaseActivity
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * A dark web scan's result: the email scanned and its breach count, and a continue button whose
 * next step each result screen decides.
 */
abstract class BaseDarkWebScanResultActivity : BaseActivity(), ActionBarListener2, ActivityPlugin {

    private val dialog by lazy { IdentityProgressDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dark_web_scan_result)
        val storage = IdentityStorage.getInstance(this)
        val email = storage.breachEmail.takeUnless { it.isNullOrEmpty() } ?: storage.basicScanEmail
        requireViewById<TextView>(R.id.scanResultEmail).text = email
        requireViewById<TextView>(R.id.scanResultCount).text =
            resources.getQuantityString(R.plurals.dark_web_scan_breach_count, storage.breachCount, storage.breachCount)
        requireViewById<TextView>(R.id.scanResultContinue).setOnClickListener { onContinueClicked() }
    }

    abstract fun onContinueClicked()

    fun getProgressDialog(): IdentityProgressDialog = dialog

    /** Breaches are listed for an enrolled (monitored) email only. */
    fun canShowBreaches(): Boolean = IdentityStorage.getInstance(this).isEnrolled

    fun finishFlow() {
        DashboardActivity.launch(this)
        finish()
    }

    /** The breaches found, in the identity overview. */
    fun showBreachScreen() = next(QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.getIntentObj(this))

    /** Nothing was found: the identity home with its monitored items. */
    fun showNoBreachScreen() = next(QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(this))

    private fun next(intent: Intent) {
        if (dialog.isShowing) dialog.dismiss()
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        finish()
    }

    override fun onStop() {
        if (dialog.isShowing) dialog.dismiss()
        super.onStop()
    }

    override fun showBackButton(): Boolean = false
}
