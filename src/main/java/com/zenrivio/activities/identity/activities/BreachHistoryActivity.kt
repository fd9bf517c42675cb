/*
 * Hosts the breach history screen: inflates its layout and places a DWBreachHistoryFragment in the
 * container, with a back button in the action bar.
 */
package com.zenrivio.activities.identity.activities

import android.os.Bundle
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.fragments.DWBreachHistoryFragment
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.app.BaseActivity
import com.quavevex.suite.R

class BreachHistoryActivity : BaseActivity(), ActionBarListener2, ActivityPlugin {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_breach_history)

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.breachHistoryContainer, DWBreachHistoryFragment.newInstance())
                .commit()
        }
    }

    override fun showBackButton(): Boolean {
        return true
    }

}
