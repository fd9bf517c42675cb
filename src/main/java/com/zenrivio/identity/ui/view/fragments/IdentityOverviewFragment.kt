/*
 * Shows the dark web email search screen as a two-tab pager, with an options menu that opens
 * settings, breach history or an FAQ web page. onViewCreated sets the activity title, installs
 * BreachPagerAdapter on the pager and attaches a TabLayoutMediator that labels tabs by position.
 * The settings menu is added only when DwsStateManager reports state 2 or 6. Each item handler
 * builds an intent from QuaveVexIntents, logs at debug level when that is enabled, and starts the
 * activity.
 */
package com.zenrivio.identity.ui.view.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.R
import com.zenrivio.identity.data.state.DwsStateManager
import com.zenrivio.partner.web.ui.BaseFragment
import com.zenrivio.wsstorage.ConfigManager
import com.ixsarix.utils.QuaveVexIntents

class IdentityOverviewFragment : BaseFragment() {
    private val tag: String = IdentityOverviewFragment::class.java.simpleName


    /**
     * Returns a new instance with no arguments set.
     */
    companion object Factory {
        fun createFragment(): IdentityOverviewFragment {
            return IdentityOverviewFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.identity_overview_page, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.title = getString(R.string.dark_web_email_search)

        val pager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // activity is cast without a null check, so this must run while the fragment is attached
        // to a FragmentActivity.
        pager.adapter = BreachPagerAdapter(activity as FragmentActivity)

        val tabLayout = requireView().findViewById<TabLayout>(R.id.breachEmailTabLayout)
        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // Position 0 gets the breach-found label and every other position the monitored-email
        // label. attach() must come after the adapter is set, because the mediator builds its tabs
        // from the adapter's item count.
        val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> getString(R.string.dw_breach_found)
                else -> getString(R.string.dw_monitored_email)
            }
        }
        tabLayoutMediator.attach()

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // set menu visibility
        val stateMgr = DwsStateManager.getInstance(activity)
        val dwsState = stateMgr.state

        // For any other state nothing is inflated, so a state of 3, for example, leaves the menu
        // with none of the identity items.
        if (dwsState == 2 || dwsState == 6) {
            inflater.inflate(R.menu.identity_settings_menu, menu)
        }
    }

    /**
     * Each of the three IDs starts its own screen and other IDs do nothing here. The result is
     * always whatever the superclass returns, whether or not an item matched.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.identitySettings) {
            showSettings()
        } else if (itemId == R.id.identityHistory) {
            showHistory()
        } else if (itemId == R.id.identityFAQa) {
            showFaq()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showSettings() {

        val mIntent = QuaveVexIntents.IDENTITY_SETTINGS_ACTIVITY.getIntentObj(activity)
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        mIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.d(tag, "show settings screen")
        }
        startActivity(mIntent)
    }

    private fun showHistory() {
        val mIntent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(activity)
        // Flags from the intent object are cleared. An extra is added whose key is the
        // trigger-action string and whose value is the home-page string, both taken from
        // resources.
        mIntent.flags = 0
        mIntent.putExtra(
            getString(R.string.identity_homepage_trigger_action),
            getString(R.string.identity_home_page)
        )
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.d(tag, "show history screen")
        }
        startActivity(mIntent)
    }

    private fun showFaq() {
        // The FAQ address is read from the IDENTITY_FAQ_URL config entry. It is passed to the
        // in-app web view under the "url" extra, and the FAQ title string goes under "title".
        val url = ConfigManager.getInstance(activity)
            .getStringConfig(ConfigManager.Configuration.IDENTITY_FAQ_URL)
        val mIntent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(activity)
        mIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mIntent.putExtra("url", url)
        mIntent.putExtra("title", getString(R.string.help_faq_title))

        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.d(tag, "show faq screen")
        }
        startActivity(mIntent)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
