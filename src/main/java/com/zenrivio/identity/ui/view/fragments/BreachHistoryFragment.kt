/*
 * Shows the user's addressed breach history in a RecyclerView, where entries can be expanded and
 * the list re-sorted. When the view is created, the fragment sends a screen report, shows progress
 * and observes the view model's breach status. A SUCCESS status starts a history fetch, and its
 * result fills the shared `cells` list that the adapter draws; a FAILURE status opens an error
 * activity. Tapping a cell that has no details yet loads them, and the detail observer matches the
 * result back to its cell by breachRefId. The sort popup replaces the list with the view model's
 * recent-first or alphabetical lists.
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
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.analytics.PublicBreachTrigger
import com.zenrivio.identity.core.common.AnalyticsTriggerResolver
import com.zenrivio.identity.core.common.DwsStateManager
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.DWSBreachDetails
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.adapter.BreachAdapter
import com.zenrivio.identity.ui.view.adapter.BreachCell
import com.zenrivio.identity.ui.view.adapter.BreachCellListener
import com.zenrivio.identity.ui.view.dialogs.AdditionalBreachesDetailsDialog
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.ixsarix.utils.QuaveVexIntents
import kotlinx.android.synthetic.main.fragment_breach_history.*

class BreachHistoryFragment : BaseIdentityFragment(), View.OnClickListener, BreachCellListener {
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var activityViewModel: BreachSharedViewModel
    // The list handed to the adapter through setList. Every observer rebuilds it in place, so
    // applyBreachDetails searches the same BreachCell objects that are on screen.
    private val cells: ArrayList<BreachCell> = arrayListOf()

    // Routes detail responses: SUCCESS with non-null data goes to applyBreachDetails, ERROR opens
    // the error screen, and any other status is ignored, as is a null response or a null status.
    private inner class BreachDetailsObserver : Observer<NetworkResponse<DWSBreachDetails>> {
        override fun onChanged(response: NetworkResponse<DWSBreachDetails>?) {
            with(response) {
                this?.status?.let {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "Breach Detail Response $it")
                    when (it) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            data?.let { data -> applyBreachDetails(data) }
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            launchErrorScreen(this.errorMsg.toString())
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    private lateinit var adapter: BreachAdapter
    // One instance is kept for the fragment's life. LiveData ignores a repeat registration of the
    // same observer for the same owner, so repeated cell taps on the same LiveData do not stack
    // observers.
    private val breachDetailsObserver = BreachDetailsObserver()

    companion object {
        val TAG: String = BreachHistoryFragment::class.java.simpleName

        fun newInstance() = BreachHistoryFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_breach_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts on its own empty list; the first non-empty delivery swaps in `cells`
        // through setList.
        val mCells = arrayListOf<BreachCell>()
        adapter = BreachAdapter(mCells, this)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter

        // initialize viewmodel
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        // Scoped to the host activity, so it outlives this fragment's view and is shared with
        // other fragments of that activity.
        activityViewModel = ViewModelProvider(requireActivity()).get(BreachSharedViewModel::class.java)

        historySort.setOnClickListener(this)

        sendScreenEvent()
        // Dismissed either on a FAILURE status or when addressedBreaches emits. Any other status
        // leaves the progress visible.
        showProgress(getString(R.string.loading_addressed_breach_details))
        val fea = AnalyticsTriggerResolver()
        // Resolved once here and captured by the status observer, so every SUCCESS re-fetch uses
        // this same trigger.
        val trigger = fea.resolveTrigger(requireActivity())
        val lbreach = breachViewModel.getBreachResponse(BreachHistoryTrigger.AFTER_BREACH_REMEDIATION)
        lbreach.observe(viewLifecycleOwner, object : Observer<DWMServiceStatus> {
            override fun onChanged(dwmServiceStatus: DWMServiceStatus?) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "breach history status:: $dwmServiceStatus")
                // SUCCESS only starts the history request; the breaches themselves arrive through
                // the addressedBreaches observer below.
                if (dwmServiceStatus == DWMServiceStatus.SUCCESS) {
                    breachViewModel.getBreachHistory(trigger, "Identity-Search_History")
                }
                if (dwmServiceStatus == DWMServiceStatus.FAILURE) {
                    dismissProgress()
                    // The error code comes from the DwsStateManager singleton, not from the status
                    // value itself.
                    val dwsStateManager: DwsStateManager = DwsStateManager.getInstance(context)
                    val errorCode = dwsStateManager.breachErrorCode
                    launchErrorScreen(errorCode);
                }
            }
        })
        breachViewModel.addressedBreaches.observe(viewLifecycleOwner, object : Observer<ArrayList<DWSBreach>> {
            override fun onChanged(dwsBreaches: ArrayList<DWSBreach>?) {
                dismissProgress()
                // Null and empty both show the empty-state text and border. Cells and adapter are
                // left as they were, so an earlier list stays in place.
                if (dwsBreaches.isNullOrEmpty()) {
                    noBreachesAddressedText.visibility = View.VISIBLE
                    noBreachesAddressedTextBoarder.visibility = View.VISIBLE
                } else {
                    noBreachesAddressedText.visibility = View.GONE
                    noBreachesAddressedTextBoarder.visibility = View.GONE
                    // Clearing first makes each emission replace the list instead of appending to
                    // it. For example, an emission of 3 breaches after one of 5 leaves exactly 3
                    // cells.
                    cells.clear()
                    for (breach in dwsBreaches) {
                        cells.add(BreachCell(breach))
                    }
                    adapter.setList(cells)
                }
            }
        })
    }


    // Takes the first cell whose breachRefId equals the detail's breachRefId. If no cell matches,
    // nothing is set, but the adapter is still refreshed.
    private fun applyBreachDetails(data: DWSBreachDetails) {
        val cell = cells.filter{
                        it.breach.createDWSBreach().breachRefId == data.createDWSBreach().breachRefId
                }.getOrNull(0)
        cell?.let { c ->
            val riskDataSecurityAdvice = breachViewModel.getRiskRiskDataSecurityAdvice(requireContext(),
                                                                data.createDWSBreach())
            val impactDateText = breachViewModel.getImpactDateText(requireContext(),
                                                    data.createDWSBreach())
            val phoneNumberAvailable = data.createDWSBreach().phoneNumberAvailable

            // The raw details, the derived risk advice, the impact title and the phone flag are
            // all stored on the cell before updateView redraws it.
            c.setDetails(data)
            c.setRiskAdvice(riskDataSecurityAdvice)
            c.setDefaultImpactTitle(impactDateText)
            c.setPhoneNumberAvailable(phoneNumberAvailable)
        }
        adapter.updateView()
    }

    override fun onCellClick(cell: BreachCell) {
        // Only cells without details start a request, so tapping a cell that already holds details
        // sends nothing.
        if (cell.details == null) {
            // Sends the breach's refId and breach id, tagged with the addressed-breach-list
            // trigger value. The result comes back through breachDetailsObserver.
            breachViewModel.loadBreachDetails(cell.breach.createDWSBreach().breachRefId,
                                cell.breach.getBreachId(),
                                PublicBreachTrigger.ADDRESSED_BREACH_LIST.value)

            breachViewModel.getBreachDetailResponse().observe(viewLifecycleOwner,
                breachDetailsObserver
            )
        }
    }

    override fun showAdditionalDetails(cell: BreachCell) {
        val dialog = AdditionalBreachesDetailsDialog()
        val bundle = Bundle()
        // If the cell has no details yet, a null value is put under this key.
        bundle.putParcelable("breach_response", cell.details?.createDWSBreach())
        dialog.arguments = bundle
        dialog.show(childFragmentManager, AdditionalBreachesDetailsDialog.getTag())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // SINGLE_TOP reuses the error activity if it is already on top instead of stacking another;
    // NO_ANIMATION suppresses the transition. The message travels under "breach_error_code".
    private fun launchErrorScreen(errorMsg: String?) {
        val intent: Intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY
                .getIntentObj(activity)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorMsg)
        if (Logger.isLoggable(BreachOverviewListFragment.tag, Log.DEBUG)) Logger.d(
                BreachOverviewListFragment.tag,
                "Error is breach history api, show error screen"
        )
        startActivity(intent)
    }

    // Each menu choice observes a different view model list. A non-empty result rebuilds `cells`;
    // null or empty keeps the current list.
    private fun showSortMenu(view: View) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu , popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                var handledClick = false
                when (item.itemId) {
                    R.id.mostRecent -> {
                        val breaches = breachViewModel.recentlyAddressedBreaches
                        breaches.observe(viewLifecycleOwner,
                            object : Observer<ArrayList<DWSBreach>> {
                                override fun onChanged(dwsBreaches: ArrayList<DWSBreach>?) {
                                    // Empty results are ignored here, unlike the initial observer,
                                    // which shows the empty-state text.
                                    if (dwsBreaches?.isNotEmpty() == true) {
                                        cells.clear()
                                        for (breach in dwsBreaches) {
                                            cells.add(BreachCell(breach))
                                        }
                                        adapter.setList(cells)
                                    }
                                }
                            })
                        handledClick = true
                        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(
                                TAG,
                                "showing addressed breaches found recently"
                        )
                    }
                    R.id.alphabetical -> {
                        val alphabeticalFirst_breaches = breachViewModel.alphabeticallyAssociatedBreaches
                        alphabeticalFirst_breaches.observe(viewLifecycleOwner, object : Observer<ArrayList<DWSBreach>?> {
                            override fun onChanged(dwsBreaches: ArrayList<DWSBreach>?) {
                                if (dwsBreaches?.isNotEmpty() == true) {
                                    cells.clear()
                                    for (breach in dwsBreaches) {
                                        cells.add(BreachCell(breach))
                                    }
                                    adapter.setList(cells)
                                }
                            }
                        })
                        handledClick = true
                        if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(
                                TAG,
                                "showing addressed breaches found alphabetically"
                        )
                    }
                }
                // True only for the two known item ids; any other item is reported as unhandled.
                return handledClick
            }
        })
        popupMenu.show()
    }

    // Only the historySort view opens the menu; a null view or any other id does nothing.
    override fun onClick(v: View?) {
        v?.let {
            when (v.id) {
                R.id.historySort -> {
                    showSortMenu(it)
                }
                else -> {}
            }
        }
    }


    // True only when the activity intent carries the extra keyed by this string resource and that
    // extra's value equals the same string. activity!! throws if the fragment is detached.
    private fun isBreachesFoundTrigger(): Boolean {
        activity!!.apply {
            intent?.run {
                if (hasExtra(getString(R.string.breaches_found_overview_trigger_action))) {
                    if (getStringExtra(getString(
                           R.string.breaches_found_overview_trigger_action)) == getString(
                                R.string.breaches_found_overview_trigger_action)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    // The key is identity_homepage_trigger_action, but the value is compared with the
    // identity_home_page string. A missing extra or any other value gives false.
    private fun isHomepageTrigger(): Boolean {
        activity!!.apply {
            intent?.run {
                if (hasExtra(getString(R.string.identity_homepage_trigger_action))) {
                    if (getStringExtra(getString(
                                    R.string.identity_homepage_trigger_action))
                            == getString(R.string.identity_home_page)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    // Chooses the home-page screen id when isHomepageTrigger is true; otherwise it uses the
    // breaches-found id. The report is built and sent only when the session is enabled.
    private fun sendScreenEvent() {
        isBreachesFoundTrigger()
        val screenId = if (isHomepageTrigger()) {
            "Identity-Enrolled_Home_Page"
        } else {
            "Identity-Breaches_Found"
        }
        // The flag defaults to false when the extra is absent. This runs from onViewCreated, where
        // the activity is attached, so the !! holds there.
        val launchedFromMessaging = activity!!.intent.getBooleanExtra("launched from messaging", false)
        val reportSender: ReportSession = ReportSessionImpl(context)
        if (reportSender.isEnabled) {
            val report: Report = AnalyticsHelper.createReport(
                context, "Identity-Search_History", screenId,
                "dashboard",
                launchedFromMessaging)
            reportSender.send(report)
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG,
                "sendBreachHistoryScreenEvent $report")
        }
    }

}
