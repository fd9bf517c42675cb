/*
 * Shows the list of found breaches, sorting and opening them, and hands fetch failures to an error
 * screen. onViewCreated sets up an empty adapter, gets the view models and shows progress, then
 * observeVaultAssets starts a chain: once the vault asset request succeeds or fails it calls
 * observeBreachHistory, and a SUCCESS from that calls observeBreaches, which fills the adapter and
 * the activity-scoped shared view model. The refreshOnResume flag ties this chain to the
 * lifecycle: observeVaultAssets sets it, and onPause and showBreachDetails clear it, so the chain
 * runs again only on a resume that follows one of those.
 */
package com.zenrivio.identity.ui.view.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.core.manager.AnalyticsTriggerResolver
import com.zenrivio.identity.core.manager.DwsStateManager
import com.zenrivio.identity.data.repository.AssetRepository
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.adapter.BreachListAdapter
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

class BreachOverviewListFragment : BaseIdentityFragment(), View.OnClickListener, BreachListAdapter.BreachClickListener {

    /**
     * Scoped to this fragment in onViewCreated; it supplies the breach history fetch, the
     * last-scanned text and the sorted lists.
     */
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var vaultViewModel: VaultViewModel
    /**
     * Scoped to the host activity, so the breach list and the selected breach set here can be read
     * by other fragments of the same activity, such as the details screen.
     */
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    /**
     * Created in onViewCreated before any observer runs, which the non-null assertion in
     * observeBreachHistory depends on.
     */
    private var breachAdapter: BreachListAdapter? = null
    /**
     * True from the moment the asset chain starts until the fragment pauses or opens details. The
     * first onResume after onViewCreated therefore skips a second run, while a resume after a
     * pause sets the chain off again.
     */
    private var refreshOnResume = false

    companion object {
        /**
         * Serves as the log tag, the value of tag() and the back-stack name when the details
         * fragment is shown.
         */
        private val logTag: String = BreachOverviewListFragment::class.java.simpleName

        fun tag(): String {
            return logTag
        }

        fun newInstance() = BreachOverviewListFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_breach_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty and only receives data once the fetch chain reaches
        // observeBreaches.
        val breaches = ArrayList<DWSBreach>()
        breachAdapter = BreachListAdapter(breaches, this)
        requireView().findViewById<RecyclerView>(R.id.breachRecyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = breachAdapter
        }
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        // The owner here is requireActivity() rather than this, which is what makes the instance
        // shared.
        breachSharedViewModel = ViewModelProvider(requireActivity()).get(BreachSharedViewModel::class.java)

        // Both pending flags are cleared each time this view is created, before any breach data
        // has loaded.
        DwsStateManager.getInstance(context).breachNotificationPending = false
        DwsStateManager.getInstance(context).breachHistoryPending = false

        requireView().findViewById<VZWTextView>(R.id.overviewSorting).setOnClickListener(this)

        val loadingBreachList = getString(R.string.loading_breach_list)
        // Progress stays visible until one of the breach-list observers calls dismissProgress. On
        // the FAILURE path the host activity is finished instead.
        showProgress(loadingBreachList)
        observeVaultAssets()
        sendBreachesFoundScreenEvent()

        requireView().findViewById<VZWTextView>(R.id.seeHistoryCTA)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Setting flags to 0 drops any flags the intent object came with. The extra
                    // uses the same string as key and value, so the history screen can tell it was
                    // opened from this overview.
                    val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(
                        activity
                    )
                    intent.flags = 0
                    intent.putExtra(getString(R.string.breaches_found_overview_trigger_action),
                        getString(R.string.breaches_found_overview_trigger_action))
                    startActivity(intent)
                }
            })
    }

    // Breach history is only fetched once the vault assets request has finished.
    private fun observeVaultAssets() {
        refreshOnResume = true
        vaultViewModel.assets().removeObservers(viewLifecycleOwner)
        vaultViewModel.assets().observe(viewLifecycleOwner,
            object : Observer<NetworkResponse<ArrayList<VaultService.AssetResponse>>> {
                override fun onChanged(response: NetworkResponse<ArrayList<VaultService.AssetResponse>>?) {
                    // Both SUCCESS and ERROR lead on to the breach history fetch, so a failed
                    // asset request does not block the list. IN_PROGRESS only logs and waits for
                    // the next emission.
                    when (response!!.status()) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(
                                    logTag,
                                    Log.DEBUG
                                )
                            ) Logger.debug(logTag, "getting assets from vault success")
                            observeBreachHistory()
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(
                                    logTag,
                                    Log.DEBUG
                                )
                            ) Logger.debug(logTag, "getting assets from vault failed")
                            // On ERROR a fresh asset sync is started and the history fetch follows
                            // at once, without waiting for the sync. Neither runs when the
                            // fragment is no longer attached to an activity.
                            activity?.applicationContext?.let {
                                AssetRepository(it).syncAssets()
                                observeBreachHistory()
                            }
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(
                                    logTag,
                                    Log.DEBUG
                                )
                            ) Logger.debug(logTag, "getting assets from vault in progress")
                        }
                    }
                }
            })
    }

    private fun observeBreachHistory() {
        // The trigger name is resolved once per call, and the observer below captures it for the
        // analytics it records on every SUCCESS emission.
        val analyticsTriggerResolver = AnalyticsTriggerResolver()
        val triggerName: String = analyticsTriggerResolver.resolveTriggerName(requireActivity())

        // For example, if the host intent lacks the primary email extra, isPrimaryEmailFlow
        // returns false and the fetch is tagged ALL_USERS_ACTIVE_BREACH_LIST.
        val trigger = if (isPrimaryEmailFlow())
            BreachHistoryTrigger.ONBOARDING_FIRST_LAUNCH
        else
            BreachHistoryTrigger.ALL_USERS_ACTIVE_BREACH_LIST
        val breachScannedTextView = requireView().findViewById<VZWTextView>(R.id.breachLastScannedText)
        // This text is filled before the fetch starts, so it shows the view model's last-scanned
        // value as it was at that moment.
        breachScannedTextView.text = getString(R.string.breach_last_scanned, breachViewModel.lastScanned())
        breachViewModel.fetchBreachHistory(trigger).observe(viewLifecycleOwner,
            object : Observer<DWMServiceStatus?> {
                override fun onChanged(status: DWMServiceStatus?) {
                    // A null status is ignored. IN_PROGRESS and IDEAL only log, so the progress
                    // indicator stays up until SUCCESS or FAILURE arrives.
                    status?.let {
                        when (status) {
                            DWMServiceStatus.SUCCESS -> {
                                if (Logger.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) Logger.debug(logTag, "breach history api successful, set time")
                                breachViewModel.recordAnalytics(
                                    triggerName,
                                    "Identity-Breaches_Found"
                                )
                                // The list itself is read from breaches() only after the history
                                // call reports SUCCESS.
                                observeBreaches(breachAdapter!!)
                            }
                            DWMServiceStatus.FAILURE -> {
                                if (Logger.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) Logger.debug(
                                    logTag,
                                    "breach history api failed show error screen for retry"
                                )
                                // The cast expects the state manager to hold a String error code
                                // by the time FAILURE is emitted, and that code is passed on to
                                // the error screen.
                                val errorCode = DwsStateManager.getInstance(context)
                                    .breachErrorCode as String
                                showBreachError(errorCode)
                            }
                            DWMServiceStatus.IN_PROGRESS -> {
                                if (Logger.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) Logger.debug(logTag, "breach history api in progress")
                            }

                            DWMServiceStatus.IDEAL -> {
                                if (Logger.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) Logger.debug(logTag, "breach history api in progress")
                            }
                        }
                    }
                }
            })
    }

    /**
     * The parameter has the same name as the field, so the non-null adapter passed in is the one
     * used here. Earlier observers are removed for the same reason as in observeVaultAssets.
     */
    private fun observeBreaches(breachAdapter: BreachListAdapter) {
        breachViewModel.breaches().removeObservers(viewLifecycleOwner)
        breachViewModel.breaches().observe(viewLifecycleOwner,
            object : Observer<ArrayList<DWSBreach>?> {
                override fun onChanged(breaches: ArrayList<DWSBreach>?) {
                    dismissProgress()
                    // A null list and an empty list are handled the same way. Both clear the
                    // adapter and show the "no breaches" text and its border. A non-empty list is
                    // also pushed to the shared view model and hides both views.
                    if (breaches != null && breaches.isNotEmpty()) {
                        breachSharedViewModel.setBreaches(breaches)
                        breachAdapter.updateBreaches(breaches)
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound).visibility =
                            View.GONE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder).visibility =
                            View.GONE
                    } else {
                        breachAdapter.updateBreaches(ArrayList())
                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound).visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder).visibility =
                            View.VISIBLE
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Runs the asset and history chain again only when refreshOnResume was cleared by onPause
        // or showBreachDetails. No progress indicator is shown for this rerun.
        if (!refreshOnResume) {
            observeVaultAssets()
        }
    }

    override fun onPause(){
        super.onPause()
        refreshOnResume = false
    }

    /**
     * The only view registered with this listener is the sorting label, and the id check keeps
     * other clicks from opening the menu.
     */
    override fun onClick(view: View?) {
        view?.let {
            if (it.id == R.id.overviewSorting) {
                showSortingMenu(it)
            }
        }
    }

    private fun showSortingMenu(view: View) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.mostRecent -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.debug(logTag, "showing breaches found recently")
                        // Each menu choice observes the sorted LiveData the view model returns.
                        // Unlike observeBreaches, a non-empty result leaves the no-breaches views
                        // as they are, and an empty result leaves the adapter's current rows in
                        // place.
                        breachViewModel.breachesSortedByMostRecent()
                            .observe(viewLifecycleOwner, object : Observer<ArrayList<DWSBreach>?> {
                                override fun onChanged(breaches: ArrayList<DWSBreach>?) {
                                    dismissProgress()
                                    if (breaches != null && breaches.isNotEmpty()) {
                                        breachSharedViewModel.setBreaches(breaches)
                                        breachAdapter?.updateBreaches(breaches)
                                    } else {
                                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound).visibility =
                                            View.VISIBLE
                                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder).visibility =
                                            View.VISIBLE
                                    }
                                }
                            })
                        // Returning true marks the menu click as handled. Ids other than the two
                        // sort options fall through to false.
                        return true
                    }
                    R.id.alphabetical -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.debug(logTag, "showing breaches found alphabetically")
                        breachViewModel.breachesSortedAlphabetically()
                            .observe(viewLifecycleOwner, object : Observer<ArrayList<DWSBreach>?> {
                                override fun onChanged(breaches: ArrayList<DWSBreach>?) {
                                    dismissProgress()
                                    if (breaches != null && breaches.isNotEmpty()) {
                                        breachSharedViewModel.setBreaches(breaches)
                                        breachAdapter?.updateBreaches(breaches)
                                    } else {
                                        requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound).visibility =
                                            View.VISIBLE
                                        requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder).visibility =
                                            View.VISIBLE
                                    }
                                }
                            })
                        return true
                    }
                }
                return false
            }
        })
        popupMenu.show()
    }

    override fun onBreachClicked(dwsBreach: DWSBreach) {
        // The selection is stored in the shared view model before the details fragment is created,
        // so that fragment can read it from the activity scope.
        breachSharedViewModel.selectBreach(dwsBreach)
        showBreachDetails(dwsBreach)
    }

    private fun showBreachDetails(breach: DWSBreach) {
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "account breach clicked, show details $breach")
        activity?.let {
            // Clearing the flag makes the list rerun its fetch chain when it is resumed after
            // returning from the back stack.
            refreshOnResume = false
            val detailsFragment = IndividualBreachDetailsFragment()
            // The transaction is added to the back stack under logTag, so pressing back returns to
            // this list.
            it.supportFragmentManager.beginTransaction()
                .remove(this)
                .replace(
                    R.id.identityOverviewContainer,
                    detailsFragment,
                    IndividualBreachDetailsFragment().fragmentTag()
                )
                .addToBackStack(logTag)
                .commit()
        }
    }

    /**
     * Despite its name, the parameter carries the error code from the state manager, which is sent
     * under the "breach_error_code" extra.
     */
    private fun showBreachError(errorMessage: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(
            activity
        )
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorMessage)
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "Error is breach history api, show error screen")

        startActivity(intent)
        // The host activity is finished right after the error screen starts, so back does not
        // return to the list that failed to load.
        activity?.finish()
    }

    /**
     * Returns true only when the host activity's intent holds the primary email extra and its
     * value equals the primary_email_flow string. A detached fragment, a missing intent or a
     * missing extra all return false.
     */
    private fun isPrimaryEmailFlow(): Boolean {
        activity?.let { activity ->
            if (activity.intent != null && activity.intent!!.hasExtra(getString(R.string.primary_email_trigger_action)))
                return (activity.intent!!.getStringExtra(getString(R.string.primary_email_trigger_action)) ==
                        getString(R.string.primary_email_flow));
        }
        return false
    }

    private fun sendBreachesFoundScreenEvent() {
        val reportSender: ReportSession = ReportSessionImpl(context)
        // Nothing is built or sent when the report session is disabled. The messaging flag comes
        // from the host intent and defaults to false when the extra is absent.
        if (reportSender.isEnabled()) {
            val isFromMessaging = requireActivity().intent?.getBooleanExtra("launched from messaging", false)
            val screenEvent: Report = AnalyticsHelper.createReport(context,
                "Identity-Breaches_Found",
                "Identity-Enrolled_Home_Page",
                "dashboard",
                isFromMessaging as Boolean)
            reportSender.send(screenEvent)
            if (Logger.isLoggable(logTag, Log.DEBUG))
                Logger.debug(logTag, "sendBreachesFoundScreenEvent $screenEvent")
        }
    }
}
