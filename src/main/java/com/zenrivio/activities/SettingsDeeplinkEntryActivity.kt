/*
 * Opens one settings screen directly from a string key, such as one carried by a link. onCreate
 * inflates the layout and reads the "FRAG_TO_LAUNCH" extra. It passes that key to createFragment
 * and adds the resulting fragment to the binding's container.
 */
package com.zenrivio.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.activities.identity.fragments.IdentitySettingsFragment
import com.zenrivio.app.BaseActivity
import com.zenrivio.fragments.AppLoggingSupportSettingsFragment
import com.zenrivio.fragments.VZWVSMSettingsFragment
import com.zenrivio.verizon.vpn.ui.settings.SafeWiFiSettingsFragment
import com.quavevex.suite.databinding.ActivitySettingsDeeplinkEntryBinding

class SettingsDeeplinkEntryActivity : BaseActivity(), ActionBarListener2, ActivityPlugin {

    private lateinit var binding: ActivitySettingsDeeplinkEntryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySettingsDeeplinkEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The safe call on intent means a missing intent or missing extra gives null here, and
        // null leads to no fragment and an empty container.
        val fragmentToShow = intent?.getStringExtra("FRAG_TO_LAUNCH")
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the fragment it already had, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            createFragment(fragmentToShow)?.let { fragment ->
                supportFragmentManager
                    .beginTransaction()
                    .add(binding.container.id, fragment, fragment.tag)
                    .commit()
            }
        }
    }

    private fun createFragment(fragmentToShow: String?): Fragment? {
        // Only the four listed keys produce a fragment. For example, "settings_vpn" gives
        // SafeWiFiSettingsFragment, while null or "settings_other" gives null.
        return when (fragmentToShow) {
            "settings_vpn" -> SafeWiFiSettingsFragment()
            "settings_idtp" -> IdentitySettingsFragment()
            "settings_support" -> AppLoggingSupportSettingsFragment()
            "settings_security" -> VZWVSMSettingsFragment()
            else -> null
        }
    }
}
