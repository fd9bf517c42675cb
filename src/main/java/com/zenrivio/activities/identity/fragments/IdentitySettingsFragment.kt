/*
 * Shows the identity settings screen. onCreate sets the activity title and records a screen-view
 * analytics event, and onCreateView then inflates a fixed layout.
 */
package com.zenrivio.activities.identity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenrivio.android.partner.analytics.AnalyticsEvents
import com.zenrivio.fragment.toolkit.BaseFragment
import com.quavevex.suite.R

class IdentitySettingsFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireActivity works in onCreate because the fragment is already attached to its
        // activity by then.
        setScreenTitle(getString(R.string.identity_settings_screen))
        logAnalytics()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.identity_settings_fragment, container, false)
    }

    private fun logAnalytics() {
        // The screen name comes from a string resource, and the third argument is passed as null.
        AnalyticsEvents.trackScreen(activity?.applicationContext, getString(R.string.settings_about_idtp), null)
    }

    private fun setScreenTitle(title: String) {
        requireActivity().setTitle(title)
    }

    companion object {
        val TAG: String = IdentitySettingsFragment::class.java.simpleName
    }
}
