/*
 * Hosts the identity settings fragment in identity_container, and all settings behaviour lives in
 * that fragment.
 */
package com.zenrivio.activities.identity.activities

import android.os.Bundle
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.fragments.IdentitySettingsFragment
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.app.BaseActivity
import com.quavevex.suite.R

class IdentitySettingsActivity : BaseActivity(), ActionBarListener2, ActivityPlugin {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.identity_settings_activity)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so a second copy is not stacked.
        savedInstanceState ?: supportFragmentManager.beginTransaction()
            .add(
                R.id.identity_container,
                IdentitySettingsFragment(),
                IdentitySettingsFragment.TAG
            )
            .commit()
    }
}
