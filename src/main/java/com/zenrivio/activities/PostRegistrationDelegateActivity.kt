package com.zenrivio.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.zenrivio.fragments.CatalogScreenFragment

/**
 * Opened after registration and by the upsell entries. With the post-registration eligibility
 * answer ("CheckEligibilityResult") it shows the catalog of its items; otherwise it hands the user
 * on, with the caller's extras, to the purchase screen and closes.
 */
class PostRegistrationDelegateActivity : UpgradeBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        if (intent.hasExtra("CheckEligibilityResult")) {
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, CatalogScreenFragment()).commit()
            }
        } else {
            startActivity(QuaveVexIntents.PURCHASE_REDIRECT_ACTIVITY.getIntentObj(this).putExtras(intent))
            finish()
        }
    }

    /** Inside the registration flow the catalog is part of the onboarding, so it needs none first. */
    override fun requiresOnboarding(): Boolean =
        intent?.getStringExtra(getString(R.string.last_trigger_action)) != getString(R.string.registration)
                && super.requiresOnboarding()

    companion object {
        fun start(context: Context, newTask: Boolean, trigger: String?) {
            val intent = Intent(context, PostRegistrationDelegateActivity::class.java)
                .putExtra(context.getString(R.string.last_trigger_action), trigger)
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
