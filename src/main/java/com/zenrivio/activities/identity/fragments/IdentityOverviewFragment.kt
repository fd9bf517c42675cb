/*
 * Shows the identity overview screen: two tabs over a pager, plus an options menu that opens
 * settings, breach history or an FAQ web view. onCreate turns on the options menu and starts the
 * breach image loader on a background thread. onViewCreated sets the pager's adapter and links the
 * pager to the tab layout. onResume may then move to a tab named in the launching intent. Whether
 * the menu appears depends on the activation state read from identity storage.
 */
package com.zenrivio.activities.identity.fragments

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
import com.zenrivio.android.concurrent.BackgroundExecutor
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.utils.BreachImageLoader
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.partner.web.ui.BaseFragment
import com.zenrivio.wsstorage.ConfigManager
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class IdentityOverviewFragment : BaseFragment() {
    private val tag = IdentityOverviewFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Starting this from onCreate rather than onViewCreated means it runs once per fragment
        // instance, not again each time the view is rebuilt.
        scheduleIdentityInit()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.identity_overview_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.setTitle(getString(R.string.dark_web_email_search))
        // The adapter must be set before the mediator below is attached, because attach reads the
        // pager's adapter to build the tabs.
        requireView().findViewById<ViewPager2>(R.id.viewPager)!!.adapter = IdentityOverviewPagerAdapter(activity as FragmentActivity)
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.breachEmailTabLayout)!!,
                requireView().findViewById<ViewPager2>(R.id.viewPager)!!) { tab, position ->
            this.configureTab(tab, position)
        }.attach()
    }

    private fun scheduleIdentityInit() {
        BackgroundExecutor.execute {
            // Runs on the executor's thread, so the image loader's setup stays off the main
            // thread.
            initIdentityUtils()
        }
    }

    private fun initIdentityUtils() {
        BreachImageLoader.PROVIDER.init(requireContext())
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Position 0 gets the breach-found title, and every other position, such as 1, gets the
        // monitored-email title.
        tab.text = if (position == 0) {
            getString(R.string.dw_breach_found)
        } else {
            getString(R.string.dw_monitored_email)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume. While the activity's intent still carries the trigger, coming
        // back to this screen selects the intent's tab again.
        restoreTabPosition()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val idState = IdentityStorage.getInstance(activity).activationState
        // The settings menu is shown only for activation states 2 and 6
        if ((idState == 2) || (idState == 6)) {
            inflater.inflate(R.menu.identity_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.identitySettings -> openSettings()
            R.id.identityHistory -> openBreachHistory()
            R.id.identityFAQa -> openFaq()
        }
        // Handled items still fall through to the superclass, and its result is returned. Ids not
        // listed above only pass through.
        return super.onOptionsItemSelected(item)
    }

    private fun restoreTabPosition() {
        val intent = activity?.intent
        if (intent != null && hasHistoryMonitorTrigger()) {
            // If the extra is missing, the index defaults to 0, which is the first tab.
            val index = intent.getIntExtra("monitor_info_tab_position", 0)
            requireView().findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(index)
        }
    }

    /**
     * Returns true only when the intent's trigger-action extra, whose key comes from a string
     * resource, equals "HISTORY_MONITOR_INFO_BUTTON".
     */
    private fun hasHistoryMonitorTrigger(): Boolean {
        val intent = activity?.intent
        return (intent != null
                && intent.hasExtra(getString(R.string.last_trigger_action))
                && (intent.getStringExtra(getString(R.string.last_trigger_action))
                == "HISTORY_MONITOR_INFO_BUTTON"))
    }

    private fun openSettings() {
        val intent = QuaveVexIntents.IDENTITY_SETTINGS_ACTIVITY.getIntentObj(activity)
        // setFlags replaces any flags the intent already had, and SINGLE_TOP is then added on top
        // of NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (Logger.isLoggable(tag, Log.DEBUG)) Logger.d(tag, "show settings screen")
        startActivity(intent)
    }

    private fun openBreachHistory() {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(activity)
        // Clears every flag the intent came with, so the history screen starts with no launch
        // flags.
        intent.setFlags(0)
        // Tells the history screen that it was opened from the identity home page.
        intent.putExtra(getString(R.string.identity_homepage_trigger_action), getString(R.string.identity_home_page))
        if (Logger.isLoggable(tag, Log.DEBUG)) Logger.d(tag, "show history screen")
        startActivity(intent)
    }

    private fun openFaq() {
        // The FAQ address comes from configuration and is passed to the web view as the "url"
        // extra, together with a title.
        val url = ConfigManager.getInstance(activity).getStringConfig(ConfigManager.Configuration.IDENTITY_FAQ_URL)
        val intent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(activity)
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("url", url)
        intent.putExtra("title", getString(R.string.help_faq_title))
        if (Logger.isLoggable(tag, Log.DEBUG)) Logger.d(tag, "show faq screen")
        startActivity(intent)
    }

    companion object {
        fun newInstance(): IdentityOverviewFragment {
            return IdentityOverviewFragment()
        }
    }
}
