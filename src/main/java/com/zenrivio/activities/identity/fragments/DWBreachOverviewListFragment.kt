/*
 * Shows a sortable, filterable list of breaches and opens a details screen for the one tapped. A
 * view model loads the breaches, and the fragment watches its service status. On success it
 * observes either the recent or the alphabetical breach LiveData, picked by a stored sort
 * preference. Each emission is filtered by the asset-type label stored in the filter text view,
 * then handed to the adapter. The sort popup and the filter dialog write preferences and then call
 * observeBreaches again. On failure the fragment launches an error activity and finishes its host,
 * and a back-stack listener, held only between onResume and onPause, reloads when the list's view
 * is present again.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupMenu
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zenrivio.activities.identity.additionalelements.assetlist.DWIndividualBreachDetailsFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.EmailBreachDetailsFragment
import com.zenrivio.activities.identity.dialogs.IdentityFilterElementsDialog
import com.zenrivio.activities.identity.elements.BreachListAdapter
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2
import com.zenrivio.identity.utils.storage.AssetTypeResolver
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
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
 * Acts as its own click listener for the sort label, item listener for the adapter, and callback
 * target for the filter dialog.
 */
class DWBreachOverviewListFragment : BaseIdentityFragment(), View.OnClickListener,
    BreachListAdapter.BreachItemListener, IdentityFilterElementsDialog.OnFilterListener {


    private lateinit var adapter: BreachListAdapter
    /**
     * Set by observeServiceStatus and cleared in onPause, so onResume reloads only when no load
     * has run since the last pause. On first display, onViewCreated has already set it, so
     * onResume skips a second load.
     */
    private var observing = false
    private lateinit var binding: BreachOverviewBinding;

    /**
     * Values stored under "breach_filter_sort_type"; when nothing is stored, observeBreaches
     * defaults to most recent.
     */
    private val sortMostRecent = 1
    private val sortAlphabetical = 2

    /**
     * Created on first use, which must come after onCreate has injected viewModelFactory.
     */
    private val breachViewModel: BreachViewModel2 by lazy {
        ViewModelProvider(this, viewModelFactory).get(BreachViewModel2::class.java)
    }
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    companion object {
        private val TAG = DWBreachOverviewListFragment::class.java.simpleName
        fun create(): DWBreachOverviewListFragment {
            return DWBreachOverviewListFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything touches breachViewModel, since its lazy initializer reads the
        // injected factory.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = BreachOverviewBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts empty; observeBreaches fills it with the filtered list.
        adapter = BreachListAdapter(arrayListOf(), this@DWBreachOverviewListFragment)
        val list = requireView().findViewById<RecyclerView>(R.id.breachRecyclerView)!!
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        IdentityStorage.getInstance(context).setBreachesFetched(false)
        IdentityStorage.getInstance(context).setBreachHistoryFetched(false)
        // Stays up until the first breach emission or the error path calls hideProgress.
        showProgress(getString(R.string.loading_breach_list))
        setupFilterButton()
        requireView().findViewById<VZWTextView>(R.id.overviewSorting)!!.setOnClickListener(this)
        observeServiceStatus()
        sendBreachesFoundEvent()
        setupPagerButton()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.overviewSorting -> {
                showSortMenu(v)
            }
        }
    }

    private fun setupFilterButton() {
        // The label shown here is also the filter state: filterBreachesByAsset reads this text
        // back to decide which breaches to keep.
        binding.breachFilterText.text =
            IdentityPreferences.getString(context, "breach_filter_asset_type", null) ?:
            getString(R.string.idtp_all_breaches)
        binding.breachFilterText.setOnClickListener {
            val dialog = IdentityFilterElementsDialog()
            // The listener is attached after show; the dialog reports through onElementSelected,
            // onSortTypeChanged and onApply.
            dialog.show(childFragmentManager, TAG)
            dialog.setListener(this)
        }
    }

    private fun showSortMenu(view: View) {
        val popup = PopupMenu(context, view)
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.breach_sorting_menu, popup.menu)
        // Each choice stores the sort code and re-observes at once, so the list switches to the
        // other LiveData without waiting for a resume.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.mostRecent -> {
                    IdentityPreferences.putInt(
                        context,
                        "breach_filter_sort_type",
                        sortMostRecent
                    )
                    observeBreaches()
                    true
                }
                R.id.alphabetical -> {
                    IdentityPreferences.putInt(
                        context,
                        "breach_filter_sort_type",
                        sortAlphabetical
                    )
                    observeBreaches()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // A change that took the list's view away (the details replacing it) has nothing to
        // observe with.
        if (view != null) {
            observeServiceStatus()
        }
    }

    /**
     * Registered on every resume and removed in onPause, so at most one registration is live while
     * the fragment is resumed.
     */
    private fun observeBackStack() {
        fragmentManager?.addOnBackStackChangedListener(backStackListener)
    }

    private fun observeServiceStatus() {
        observing = true
        // Starts a fresh load on every call, including calls from onResume and from back-stack
        // changes.
        breachViewModel.loadBreaches()
        // Removing first stops repeated calls from stacking observers, each of which would call
        // observeBreaches again on SUCCESS.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, Observer { status ->
            when (status) {
                DWMServiceStatus.SUCCESS -> {
                    Logger.log(TAG, "account breaches api successful")
                    observeBreaches()
                }
                DWMServiceStatus.FAILURE -> {
                    Logger.log(
                        TAG,
                        "breach history api failed show error screen for retry"
                    )
                    // The stored error code is passed on to the error screen.
                    val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                    showBreachHistoryError(errorCode)
                }
                DWMServiceStatus.IN_PROGRESS -> {
                    Logger.log(TAG, "breach history api in progress")
                }
                else -> {
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (observing.not()) {
            observeServiceStatus()
        }
        observeBackStack()
        // Re-attaches the list observers on each resume, which also picks up any sort type stored
        // while the fragment was paused.
        observeBreaches()
    }

    override fun onPause() {
        super.onPause()
        fragmentManager?.removeOnBackStackChangedListener(backStackListener)
        observing = false
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        showBreachDetails(breachInfo)
    }

    /**
     * Only the stored preference and the label change here; the list is re-filtered when the
     * dialog calls onApply.
     */
    override fun onElementSelected(item: String) {
        IdentityPreferences.putString(context, "breach_filter_asset_type", item)
        requireView().findViewById<VZWTextView>(R.id.breachFilterText)!!.text = item
    }


    /**
     * Stored only; onApply applies it through observeBreaches.
     */
    override fun onSortTypeChanged(sortType: Int) {
        IdentityPreferences.putInt(context, "breach_filter_sort_type", sortType)
    }

    override fun onApply() {
        observeBreaches()
    }

    // Switches the host activity's pager to its second page
    private fun setupPagerButton() {
        binding.monitorInfoButton.setOnClickListener {
            val vp = activity?.findViewById<ViewPager2>(R.id.viewPager)
            vp?.setCurrentItem(1)
        }
    }

    private fun observeBreaches() {
        val sortType = IdentityPreferences.getInt(context, "breach_filter_sort_type", sortMostRecent)
        // Both sources are detached so that only the chosen sort order drives the adapter.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.alphabeticalBreaches.removeObservers(viewLifecycleOwner)
        when (sortType) {
            sortMostRecent -> {
                Logger.log(TAG, "showing breaches found recently")
                breachViewModel.recentBreaches.observe(viewLifecycleOwner, Observer { breaches ->
                    hideProgress()
                    // A null or empty list shows the no-breaches message and its border, moves
                    // accessibility focus to the message and announces it.
                    if (!breaches.isNullOrEmpty()) {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility = View.GONE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility = View.GONE
                        // Filtering runs on every emission, so changes to the filter label apply
                        // to the next update.
                        val breachListByFilter = filterBreachesByAsset(breaches)
                        adapter.updateItems(breachListByFilter)
                    } else {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility = View.VISIBLE
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.announceForAccessibility(getString(R.string.great_news_no_breaches_found))
                    }
                })
            }
            sortAlphabetical -> {
                Logger.log(TAG, "showing breaches found alphabetically")
                // Mirrors the recent branch, using the alphabetically ordered source.
                breachViewModel.alphabeticalBreaches.observe(viewLifecycleOwner, Observer { breaches ->
                    hideProgress()
                    if (!breaches.isNullOrEmpty()) {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility = View.GONE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility = View.GONE
                        val breachListByFilter = filterBreachesByAsset(breaches)
                        adapter.updateItems(breachListByFilter)
                    } else {
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!.visibility = View.VISIBLE
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!.announceForAccessibility(getString(R.string.great_news_no_breaches_found))
                    }
                })
            }
        }
    }

    private fun filterBreachesByAsset(breaches: ArrayList<BreachInfo>): ArrayList<BreachInfo> {
        val itemName = requireView().findViewById<VZWTextView>(R.id.breachFilterText)!!.text as String
        // The label picks the filter. If it resolves to a type, only breaches whose assetType
        // equals that type's value are kept. If it equals the all-breaches label, the input list
        // is returned as it is. Any other unresolved label yields an empty list.
        val type = AssetTypeResolver.getAssetType(itemName)
        val result = if (type != null) {
            breaches.filter { it.assetType == type.value }
        } else {
            if (itemName == getString(R.string.idtp_all_breaches)) {
                return breaches
            } else {
                emptyList()
            }
        }
        // Copies the filtered result into a new ArrayList to match the adapter's input type.
        return ArrayList(result)
    }

    private fun showBreachDetails(info: BreachInfo) {
        Logger.log(TAG, "account breach clicked, show details $info")
        activity?.let {
            val assetType : String = info.assetType
            val fm = it.supportFragmentManager
            // Email breaches get their own details fragment; every other asset type uses the
            // individual details fragment. Both go into the overview container.
            if (assetType == AssetType.EMAIL.value) {
                EmailBreachDetailsFragment.show(R.id.identityOverviewContainer,fm,info)
            } else {
                DWIndividualBreachDetailsFragment.showInContainer(R.id.identityOverviewContainer, fm, info)
            }
        }
    }

    private fun showBreachHistoryError(code: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // Single-top avoids stacking a second error activity if one is already on top;
        // no-animation makes the switch instant.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", code)
        Logger.log(TAG, "Error is breach history api, show error screen")
        startActivity(intent)
        hideProgress()
        // Finishing the host means the error screen takes the list's place instead of sitting
        // above it.
        activity?.finish()
    }

    private fun sendBreachesFoundEvent() {
        // The report is built and sent only when the session is enabled; otherwise nothing is
        // logged.
        val session: ReportSession = ReportSessionImpl(context)
        if (session.isEnabled) {
            // Marks whether the host activity was started from messaging, read from its launch
            // intent with false as the default.
            val isSmsLaunch =
                requireActivity().intent.getBooleanExtra("launched from messaging", false)
            val report: Report = AnalyticsHelper.createReport(
                context,
                "Identity-Breaches_Found",
                "Identity-Enrolled_Home_Page",
                "dashboard",
                isSmsLaunch
            )
            session.send(report)
            Logger.log(TAG, "sendBreachesFoundScreenEvent $report")
        }
    }
}
