/*
 * Shows the user's dark-web breach history as a sortable, filterable list. Creating the view
 * clears the unseen-breach flags, shows a progress indicator, asks BreachViewModel2 to load
 * breaches and watches its service status. Success binds the list, and failure opens an error
 * activity and finishes the host. The sort choice and the asset filter label are kept in
 * IdentityPreferences, and observeBreaches reads both each time it rebinds. It is called from the
 * sort menu, the filter dialog's apply callback and every onResume. The injected factory must be
 * set in onCreate before breachViewModel is first touched.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.activities.identity.dialogs.IdentityFilterElementsDialog
import com.zenrivio.activities.identity.elements.BreachListAdapter
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2
import com.zenrivio.identity.utils.storage.AssetTypeResolver
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.quavevex.suite.databinding.BreachOverviewBinding
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * This fragment is used to display the breach history list
 */
class DWBreachHistoryFragment : BaseIdentityFragment(), View.OnClickListener,
    BreachListAdapter.BreachItemListener, IdentityFilterElementsDialog.OnFilterListener {
    private var resumed = false

    companion object {
        /**
         * Used as the log tag and as the fragment-manager tag for the filter dialog.
         */
        private val logTag = DWBreachHistoryFragment::class.java.simpleName
        fun newInstance(): DWBreachHistoryFragment {
            return DWBreachHistoryFragment()
        }
    }

    /**
     * Set by AndroidSupportInjection in onCreate, so it is ready before the lazy breachViewModel
     * builds its provider from onViewCreated onward.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var adapter: BreachListAdapter
    private lateinit var binding: BreachOverviewBinding
    /**
     * Created on first access and scoped to this fragment, so status and breach lists survive view
     * recreation while the fragment lives.
     */
    private val breachViewModel: BreachViewModel2 by lazy {
        ViewModelProvider(this, viewModelFactory).get(BreachViewModel2::class.java)
    }
    /**
     * Stored under "breach_filter_sort_type", and observeBreaches falls back to sortTypeMostRecent
     * when nothing is stored. A stored value other than 1 or 2 matches no branch, so neither list
     * is observed.
     */
    private val sortTypeMostRecent = 1
    private val sortTypeAlphabetical = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BreachOverviewBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts empty and is filled only by the observers set up in observeBreaches.
        adapter = BreachListAdapter(ArrayList(), this)

        requireView().findViewById<RecyclerView>(R.id.breachRecyclerView)!!.layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.breachRecyclerView)!!.adapter = adapter
        // Opening the list clears both the unseen alert and the badge before any data arrives.
        IdentityStorage.getInstance(context).setUnseenBreachAlert(false)
        IdentityStorage.getInstance(context).setUnseenBreachBadge(false)
        // Hidden again by the first list emission or by openBreachErrorScreen.
        showProgress(getString(R.string.loading_breach_list))
        setupAssetFilter()
        requireView().findViewById<VZWTextView>(R.id.overviewSorting)!!.setOnClickListener(this)

        observeServiceStatus()

        sendBreachesFoundEvent()
        activity?.title = getString(R.string.dark_web_search_history)
        setupMonitorInfoButton()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.overviewSorting -> {
                showSortMenu(v)
            }
        }
    }

    private fun setupAssetFilter() {
        // The label shows the stored asset filter, or the "all breaches" string when none is
        // stored. filterBreaches later reads this same label text to decide what to keep.
        binding.breachFilterText.text =
            IdentityPreferences.getString(context, "breach_filter_asset_type", null) ?: getString(
                R.string.idtp_all_breaches
            )
        // The dialog reports back through onElementSelected, onSortTypeChanged and onApply on this
        // fragment.
        binding.breachFilterText.setOnClickListener {
            val dialog = IdentityFilterElementsDialog()
            dialog.show(childFragmentManager, logTag)
            dialog.setListener(this)
        }
    }

    private fun showSortMenu(view: View) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)
        // Each choice saves the sort type and rebinds at once; returning true marks the menu click
        // as handled.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.mostRecent -> {
                    IdentityPreferences.putInt(
                        context,
                        "breach_filter_sort_type",
                        sortTypeMostRecent
                    )
                    observeBreaches()
                    true
                }
                R.id.alphabetical -> {
                    IdentityPreferences.putInt(
                        context,
                        "breach_filter_sort_type",
                        sortTypeAlphabetical
                    )
                    observeBreaches()
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    private fun observeServiceStatus() {
        // The load is started before the status is observed, and the observer then receives the
        // current status and later changes.
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) { status ->
            when (status) {
                DWMServiceStatus.SUCCESS -> {
                    Logger.log(logTag, "account breaches api successful")
                    // onResume also calls observeBreaches, so the list may already be bound before
                    // SUCCESS arrives. This call rebinds without duplicating observers.
                    observeBreaches()
                }
                DWMServiceStatus.FAILURE -> {
                    Logger.log(logTag, "breach history api failed show error screen for retry")
                    // The stored error code is forwarded to the error activity as an extra.
                    val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                    openBreachErrorScreen(errorCode)
                }
                DWMServiceStatus.IN_PROGRESS -> {
                    Logger.log(logTag, "breach history api in progress")
                }
                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. Because observeBreaches removes old observers first, repeated
        // resumes do not stack them, and re-observing redelivers the latest list.
        observeBreaches()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        openBreachDetails(breachInfo)
    }

    override fun onElementSelected(text: String) {
        // Only saves and shows the chosen asset type; the list is not refiltered until onApply
        // calls observeBreaches.
        IdentityPreferences.putString(context, "breach_filter_asset_type", text)
        requireView().findViewById<VZWTextView>(R.id.breachFilterText)!!.text = text
    }

    override fun onSortTypeChanged(type: Int) {
        // Saves the sort type without rebinding; onApply does the rebind.
        IdentityPreferences.putInt(context, "breach_filter_sort_type", type)
    }

    override fun onApply() {
        observeBreaches()
    }

    private fun observeBreaches() {
        val sort = IdentityPreferences.getInt(
            context,
            "breach_filter_sort_type",
            sortTypeMostRecent
        )

        // Both lists are detached for this view owner first, so switching sort order leaves
        // exactly one list feeding the adapter.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.alphabeticalBreaches.removeObservers(viewLifecycleOwner)
        when (sort) {
            sortTypeMostRecent -> {
                Logger.log(logTag, "showing breaches found recently")
                breachViewModel.recentBreaches.observe(viewLifecycleOwner, Observer { breaches ->
                    hideProgress()
                    // A null or empty emission shows the no-breaches message and border instead of
                    // refiltering. A non-empty one hides them and passes the filtered list to the
                    // adapter.
                    if (!breaches.isNullOrEmpty()) {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility = View.GONE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility = View.GONE
                        val filteredData = filterBreaches(breaches)
                        adapter.updateItems(filteredData)
                    } else {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility =
                            View.VISIBLE
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.text =
                            getString(R.string._no_breaches_addressed)
                        // Moves accessibility focus to the message and announces it, so
                        // screen-reader users hear that nothing was found.
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.sendAccessibilityEvent(
                            android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
                        )
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.announceForAccessibility(
                            getString(R.string._no_breaches_addressed)
                        )
                    }
                })
            }
            sortTypeAlphabetical -> {
                Logger.log(logTag, "showing breaches found alphabetically")
                // Same handling as the recent branch, fed from the alphabetically ordered list.
                breachViewModel.alphabeticalBreaches.observe(viewLifecycleOwner, Observer { breaches ->
                    hideProgress()
                    if (!breaches.isNullOrEmpty()) {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility = View.GONE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility = View.GONE
                        val filteredData = filterBreaches(breaches)
                        adapter.updateItems(filteredData)
                    } else {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility =
                            View.VISIBLE
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.text =
                            getString(R.string._no_breaches_addressed)

                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.sendAccessibilityEvent(
                            android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
                        )
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.announceForAccessibility(
                            getString(R.string._no_breaches_addressed)
                        )
                    }
                })
            }
        }
    }

    /**
     * Maps the filter label text to an asset type through AssetTypeResolver. If one is found, only
     * breaches whose assetType equals its value are kept, in their original order. If none is
     * found and the label equals the "all breaches" string, the input list itself is returned. Any
     * other label yields an empty list.
     */
    private fun filterBreaches(data: ArrayList<BreachInfo>): ArrayList<BreachInfo> {
        val assetType = AssetTypeResolver.getAssetType(requireView().findViewById<VZWTextView>(R.id.breachFilterText)!!.text as String)
        return if (assetType != null) {
            ArrayList(data.filter { it.assetType == assetType.value })
        } else {
            if ((requireView().findViewById<VZWTextView>(R.id.breachFilterText)!!.text as String) == getString(R.string.idtp_all_breaches)) data else ArrayList()
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it places the detail fragment in the
     * host activity's breachHistoryContainer.
     */
    private fun openBreachDetails(data: BreachInfo) {
        Logger.log(logTag, "account breach clicked, show details $data")
        activity?.let {
            val assetType = data.assetType
            DWIndividualBreachHistoryFragment.show(
                R.id.breachHistoryContainer,
                it.supportFragmentManager,
                data
            )
        }
    }

    /**
     * Starts the error activity with single-top and no-animation flags and the error code under
     * "breach_error_code". It then hides progress and finishes the host activity, so this screen
     * is closed behind the error screen.
     */
    private fun openBreachErrorScreen(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        Logger.log(logTag, "Error is breach history api, show error screen")
        startActivity(intent)
        hideProgress()
        activity?.finish()
    }

    /**
     * Sends the breaches-found report only when the report session is enabled. The "launched from
     * messaging" extra on the host activity's intent, false when absent, is passed into the
     * report.
     */
    private fun sendBreachesFoundEvent() {
        val session: ReportSession = ReportSessionImpl(context)
        if (session.isEnabled()) {
            val isMessagingIntent = requireActivity().intent.getBooleanExtra(
                "launched from messaging",
                false
            )
            val report = AnalyticsHelper.createReport(
                context, "Identity-Breaches_Found",
                "Identity-Enrolled_Home_Page", "dashboard", isMessagingIntent
            )
            session.send(report)
            Logger.log(logTag, "sendBreachesFoundScreenEvent $report")
        }
    }

    /**
     * Opens the identity overview activity on tab position 1 and tags the launch with the history
     * monitor-info trigger action under the key read from resources.
     */
    private fun setupMonitorInfoButton() {
        binding.monitorInfoButton.setOnClickListener {
            val intent = QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.getIntentObj(context)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            intent.putExtra("monitor_info_tab_position", 1)
            intent.putExtra(
                getString(R.string.last_trigger_action),
                "HISTORY_MONITOR_INFO_BUTTON"
            )
            startActivity(intent)
        }
    }

}
