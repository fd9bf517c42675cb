/*
 * Shows the user's list of data breaches and drives a chain of loads: vault assets first, then
 * breach history, then the breach list itself. `onViewCreated` builds the adapter and view models
 * and starts the vault observer. A vault success or error leads to `observeBreachHistory`. A
 * history success subscribes to `breachList`, which fills the adapter and the activity-scoped
 * shared model, while a history failure opens an error screen and finishes the host activity.
 * `loadPending` links `observeVaultStatus`, `onPause`, `onResume` and `showBreachDetails`, so the
 * chain restarts after the fragment has been paused.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenrivio.activities.identity.adapters.BreachListAdapter2 as BreachListAdapter
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.data.repository.BreachEmailRepository
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import kotlinx.android.synthetic.main.fragment_breach_list.*

class BreachOverviewListFragment : BaseIdentityFragment(), View.OnClickListener,
    BreachListAdapter.BreachItemListener {

    // Scoped to this fragment; supplies history loading, the default breach list and the two
    // sorted lists.
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private var adapter: BreachListAdapter? = null
    // Obtained from the activity's provider, so other fragments of the same activity share the
    // breaches and selection stored here.
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    // Set while the vault observer is registered; cleared on pause so onResume registers it again
    private var loadPending = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout's views are reached through the synthetic imports, so they can only be used
        // from `onViewCreated` onward.
        return inflater.inflate(R.layout.fragment_breach_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts empty; `showBreachList` and the sort handlers fill it later.
        adapter = BreachListAdapter(ArrayList(), this)
        val gridLayoutmanager = LinearLayoutManager(activity)
        breachRecyclerView.layoutManager = gridLayoutmanager
        breachRecyclerView.adapter = adapter
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachSharedViewModel = ViewModelProvider(requireActivity()).get(BreachSharedViewModel::class.java)
        // Both fetched flags are cleared each time the view is created, before any load starts.
        IdentityStorage.getInstance(context).setBreachesFetched(false)
        IdentityStorage.getInstance(context).setBreachHistoryFetched(false)
        overviewSortContainer.setOnClickListener(this)
        // Progress stays visible until a show method or `showHistoryError` calls `hideProgress`.
        showProgress(getString(R.string.loading_breach_list))
        // Starts the vault → history → list chain and sets `loadPending`, which the first
        // `onResume` after this checks.
        observeVaultStatus()
        sendBreachesFoundEvent()
        seeHistoryCTA.setOnClickListener { launchBreachHistory(it) }
    }

    private fun launchBreachHistory(view: View) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(activity)
        // Zero clears any flags `getIntentObj` may have set on the intent.
        intent.flags = 0
        // The same string serves as both the extra's key and its value.
        intent.putExtra(
            getString(R.string.breaches_found_overview_trigger_action),
            getString(R.string.breaches_found_overview_trigger_action)
        )
        startActivity(intent)
    }

    private fun observeVaultStatus() {
        loadPending = true
        // Bound to `viewLifecycleOwner`, so the observer goes away with the view.
        vaultViewModel.fetchAssets().observe(viewLifecycleOwner, Observer {
            handleVaultResponse(it)
        })
    }

    // `SUCCESS` and `ERROR` both go on to load breach history; `ERROR` also asks a repository
    // built from the application context to fetch breaches first. If the activity is already gone
    // on `ERROR`, nothing further happens. `IN_PROGRESS` only logs.
    private fun handleVaultResponse(response: NetworkResponse<*>) {
        when (response.status) {
            NetworkResponse.NetworkStatus.SUCCESS -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "getting assets from vault success")
                }
                observeBreachHistory()
            }
            NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "getting assets from vault in progress")
                }
            }
            NetworkResponse.NetworkStatus.ERROR -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "getting assets from vault failed")
                }
                activity?.applicationContext?.let { applicationContext ->
                    BreachEmailRepository(applicationContext).fetchBreaches()
                    observeBreachHistory()
                }
            }
        }
    }

    private fun observeBreachHistory() {
        // `ONBOARDING_FIRST_LAUNCH` when the host intent marks the primary email flow, otherwise
        // `ALL_USERS_ACTIVE_BREACH_LIST`.
        val trigger = if (isPrimaryEmailFlow()) {
            BreachHistoryTrigger.ONBOARDING_FIRST_LAUNCH
        } else {
            BreachHistoryTrigger.ALL_USERS_ACTIVE_BREACH_LIST
        }
        // Resolved once, when the observer is registered, and reused for every status it receives.
        val triggerForAnalytics = FlowTriggerResolver().getTrigger(requireActivity())
        breachViewModel.loadBreachHistory(trigger).observe(viewLifecycleOwner, Observer {
            handleBreachHistoryStatus(triggerForAnalytics, it)
        })
    }

    // A null status falls to `else` and is ignored. `SUCCESS` records the analytics result and
    // subscribes to the list; the `adapter!!` relies on `onViewCreated` having run. `FAILURE`
    // reads the stored error code and leaves this screen.
    private fun handleBreachHistoryStatus(triggerForAnalytics: String, status: DWMServiceStatus?) {
        when (status) {
            DWMServiceStatus.SUCCESS -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "breach history api successful, set time")
                }
                breachViewModel.trackBreachHistoryResult(triggerForAnalytics, "Identity-Breaches_Found")
                observeBreachList(adapter!!)
            }
            DWMServiceStatus.FAILURE -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "breach history api failed show error screen for retry")
                }
                // Read from storage at failure time, so it is whatever code was last saved there.
                val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                showHistoryError(errorCode)
            }
            DWMServiceStatus.IN_PROGRESS -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "breach history api in progress")
                }
            }
            DWMServiceStatus.IDEAL -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "breach history api in progress")
                }
            }
            else -> {
            }
        }
    }

    // Trace: on the first resume after view creation, `loadPending` is true, so only the list is
    // observed. After `onPause` it is false, so the next resume registers the vault observer again
    // and restarts the chain.
    override fun onResume() {
        super.onResume()
        if (loadPending == false) {
            observeVaultStatus()
        }
        observeBreachList(adapter!!)
    }

    override fun onPause() {
        super.onPause()
        loadPending = false
    }

    private fun showSortMenu(view: View?) {
        // The popup is anchored to the clicked sort container.
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            onSortMenuItemClicked(it)
        }
        popupMenu.show()
    }

    // Each choice removes the other ordering's observers before observing its own, so only one
    // sorted list feeds the adapter. Returns true when the item is handled and false for any other
    // id.
    private fun onSortMenuItemClicked(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mostRecent -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "showing breaches found recently")
                }
                breachViewModel.alphabeticalBreaches.removeObservers(viewLifecycleOwner)
                breachViewModel.mostRecentBreaches.observe(viewLifecycleOwner, Observer {
                    showMostRecentBreaches(it)
                })
            }

            R.id.alphabetical -> {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "showing breaches found alphabetically")
                }
                breachViewModel.mostRecentBreaches.removeObservers(viewLifecycleOwner)
                breachViewModel.alphabeticalBreaches.observe(viewLifecycleOwner, Observer {
                    showAlphabeticalBreaches(it)
                })
            }

            else -> return false
        }
        return true
    }

    // A non-null, non-empty list goes to the shared model and the adapter and hides the
    // no-breaches banner; null or empty shows the banner. Recycler visibility is left as it is.
    private fun showMostRecentBreaches(breaches: ArrayList<DWSBreach?>?) {
        hideProgress()
        if (breaches?.isEmpty() == false) {
            breachSharedViewModel.setBreaches(breaches)
            adapter?.setBreaches(breaches)
            greatNewNoBreachesFound.visibility = View.GONE
            greatNewNoBreachesFoundBoarder.visibility = View.GONE
        } else {
            greatNewNoBreachesFound.visibility = View.VISIBLE
            greatNewNoBreachesFoundBoarder.visibility = View.VISIBLE
        }

    }

    // Same handling as `showMostRecentBreaches`, fed by the alphabetical list.
    private fun showAlphabeticalBreaches(breaches: ArrayList<DWSBreach?>?) {
        hideProgress()
        if (breaches?.isEmpty() == false) {
            breachSharedViewModel.setBreaches(breaches)
            adapter?.setBreaches(breaches)
            greatNewNoBreachesFound.visibility = View.GONE
            greatNewNoBreachesFoundBoarder.visibility = View.GONE
        } else {
            greatNewNoBreachesFound.visibility = View.VISIBLE
            greatNewNoBreachesFoundBoarder.visibility = View.VISIBLE
        }

    }

    // The adapter is passed in so `showBreachList` works on a non-null reference.
    private fun observeBreachList(adapter: BreachListAdapter) {
        breachViewModel.breachList.observe(viewLifecycleOwner, Observer {
            showBreachList(adapter, it)
        })
    }

    private fun showBreachList(adapter: BreachListAdapter, breaches: ArrayList<DWSBreach?>?) {
        hideProgress()
        // `breaches?.isEmpty() == false` is true only for a non-null, non-empty list; for null the
        // comparison is `null == false`, which is false.
        if (breaches?.isEmpty() == false) {
            breachSharedViewModel.setBreaches(breaches)
            adapter.setBreaches(breaches)
            breachRecyclerView.visibility = View.VISIBLE
            greatNewNoBreachesFound.visibility = View.GONE
            greatNewNoBreachesFoundBoarder.visibility = View.GONE
        } else {
            breachRecyclerView.visibility = View.GONE
            greatNewNoBreachesFound.visibility = View.VISIBLE
            greatNewNoBreachesFoundBoarder.visibility = View.VISIBLE
            // Focuses the message and announces it so screen readers report that no breaches were
            // found.
            greatNewNoBreachesFound.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            greatNewNoBreachesFound.announceForAccessibility(getString(R.string.great_news_no_breaches_found))
        }
    }

    override fun onBreachClicked(dwsBreach: DWSBreach) {
        // Stores the selection in the activity-scoped model before the details fragment is shown.
        breachSharedViewModel.selectBreach(dwsBreach)
        showBreachDetails(dwsBreach)
    }

    private fun showBreachDetails(breach: DWSBreach) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "account breach clicked, show details $breach")
        }
        // If the activity is gone, nothing happens. Otherwise `loadPending` is cleared as in
        // `onPause`, this fragment is removed, and the container gets a new details fragment on
        // the back stack under `TAG`.
        activity?.let {
            loadPending = false
            it.supportFragmentManager.beginTransaction()
                .remove(this)
                .replace(
                    R.id.identityOverviewContainer,
                    IndividualBreachDetailsFragment(),
                    IndividualBreachDetailsFragment().tag
                ).addToBackStack(TAG).commit()
        }
    }

    private fun showHistoryError(errorCode: String) {
        val errorIntent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(
            activity
        )
        // `SINGLE_TOP` avoids stacking a second error screen on top of an existing one, and
        // `NO_ANIMATION` suppresses the transition.
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errorIntent.putExtra("breach_error_code", errorCode)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "Error is breach history api, show error screen")
        }
        startActivity(errorIntent)
        hideProgress()
        // The host activity is finished right after the error screen starts, so back does not
        // return to this list.
        activity?.finish()
    }

    companion object {
        /**
         * The class's simple name; `getLogTag` exposes it outside the class.
         */
        private val TAG: String = BreachOverviewListFragment::class.java.simpleName
        fun getLogTag(): String = TAG
    }

    // True only when the host intent carries the primary-email extra and its value equals
    // `primary_email_flow`; a missing activity, intent or extra gives false.
    private fun isPrimaryEmailFlow(): Boolean {
        activity?.intent?.let { intent ->
            if (intent.hasExtra(getString(R.string.primary_email_trigger_action))) {
                val launchFrom = intent.getStringExtra(getString(R.string.primary_email_trigger_action))
                return launchFrom == getString(R.string.primary_email_flow)
            }
        }
        return false
    }

    override fun onClick(v: View?) {
        // Only the sort container is handled; clicks on any other view are ignored.
        when (v?.id) {
            R.id.overviewSortContainer -> {
                showSortMenu(v)
            }
        }
    }

    private fun sendBreachesFoundEvent(){
        // The report is sent only when the session is enabled. This runs once per view creation.
        val reportSession: ReportSession = ReportSessionImpl(context)
        if (reportSession.isEnabled) {
             // Read from the host intent with a default of false when the extra is absent.
             val isFromNotification = requireActivity().intent.getBooleanExtra(
                "launched from messaging",
                 false
            )
            val analyticsReport = AnalyticsHelper.createReport(context, "Identity-Breaches_Found", "Identity-Enrolled_Home_Page", "dashboard", isFromNotification)
            reportSession.send(analyticsReport)
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG, "sendBreachesFoundScreenEvent $analyticsReport")
            }
        }
    }
}
