/*
 * Shows the identity settings layout, and when created it sets the host activity's title and
 * records one analytics screen view. The companion exposes the class's simple name as a screen tag
 * for callers.
 */
package com.zenrivio.identity.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenrivio.android.partner.analytics.AnalyticsTracker
import com.zenrivio.fragment.toolkit.BaseFragment
import com.zenrivio.identity.R

class IdentitySettingsFragment : BaseFragment() {

 override fun onCreate(savedInstanceState: Bundle?) {
     super.onCreate(savedInstanceState)
     // onCreate runs before any view exists, so the title goes on the activity. requireActivity
     // throws if the fragment is not attached.
     setActionBarTitle(getString(R.string.identity_settings_screen))
     trackScreen()
  }
    companion object Factory {
        private val tag = IdentitySettingsFragment::class.java.simpleName
        fun getScreenTag(): String{
            return tag
        }
    }
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.identity_settings_fragment, viewGroup, false)
    }

    private fun trackScreen() {
        // If activity is null, the safe call passes a null context to the tracker instead of
        // throwing.
        AnalyticsTracker.trackScreen(activity?.applicationContext, getString(R.string.settings_about_idtp), null)
    }

    private fun setActionBarTitle(settingsHeader: String) {
        requireActivity().title = settingsHeader
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
