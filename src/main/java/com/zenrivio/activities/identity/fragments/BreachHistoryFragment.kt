/*
 * Shows the breaches the user has addressed in a RecyclerView and fills it from BreachViewModel
 * LiveData. onViewCreated sets up the list and the sort button, sends the screen analytics event,
 * shows a progress indicator and starts the history load. A status stream then either records a
 * success analytics event or opens the error screen, while a separate addressed-breaches stream
 * hides the progress indicator and rebuilds the cells. Tapping a cell fetches its details once,
 * and they are merged back into the matching cell. The sort menu replaces the list with
 * most-recent or alphabetical data. The cells list is shared by the list rebuilds and the detail
 * merge, so fetched details only land in cells currently held there.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.activities.identity.dialogs.AdditionalBreachesDetailsDialog
import com.zenrivio.activities.identity.elements.BreachAdapter
import com.zenrivio.activities.identity.elements.BreachCell
import com.zenrivio.activities.identity.elements.BreachCellListener
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.analytics.PublicBreachTrigger
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.DWSBreachDetails
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * Acts as its own click listener for the sort label and as the BreachCellListener that receives
 * cell taps and info-button taps from BreachAdapter.
 */
class BreachHistoryFragment : BaseIdentityFragment(), View.OnClickListener, BreachCellListener {

    private lateinit var breachViewModel: BreachViewModel
    private lateinit var sharedViewModel: BreachSharedViewModel

    private lateinit var adapter: BreachAdapter

    /**
     * Holds the cells currently handed to the adapter; updateCellDetails searches this list, so it
     * must be rebuilt whenever the displayed data changes.
     */
    private val cells: ArrayList<BreachCell> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_breach_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty, and rows only appear once updateCells or a sort callback calls
        // updateItems.
        adapter = BreachAdapter(ArrayList(), this)

        val layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapter

        // The breach view model is scoped to this fragment, while the shared view model is scoped
        // to the hosting activity, so it outlives this fragment's view.
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        sharedViewModel = ViewModelProvider(this.requireActivity()).get(BreachSharedViewModel::class.java)

        view.findViewById<VZWTextView>(R.id.historySort)!!.setOnClickListener(this)
        // Reads the launching intent, so it runs only once the fragment is attached to its
        // activity.
        sendScreenEvent()

        // The progress indicator stays visible until either the addressed-breaches LiveData emits
        // or the history status reports FAILURE; SUCCESS alone does not hide it.
        showProgress(getString(R.string.loading_addressed_breach_details))

        // The trigger is resolved once, before the load starts, and the success callback below
        // reuses it for analytics.
        val triggerForAnalytics = FlowTriggerResolver().getTrigger(requireActivity())
        breachViewModel.loadBreachHistory(BreachHistoryTrigger.AFTER_BREACH_REMEDIATION).observe(viewLifecycleOwner,
            Observer { status ->
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(
                        TAG,
                        "breach history status:: $status"
                    )
                }

                if (status == DWMServiceStatus.SUCCESS) {
                    breachViewModel.trackBreachHistoryResult(
                        triggerForAnalytics,
                        "Identity-Search_History"
                    )
                }

                // On failure the error code comes from IdentityStorage rather than from the status
                // value, so it reflects whatever code was stored there when FAILURE arrives.
                if (status == DWMServiceStatus.FAILURE) {
                    hideProgress()
                    val breachCode =
                        IdentityStorage.getInstance(context).breachErrorCode

                    openErrorActivity(breachCode)
                }

            }
        )

        // The list data arrives here, separately from the status stream above; every emission,
        // including null or empty, hides the progress indicator and rebuilds the list.
        breachViewModel.getAddressedBreaches().observe(viewLifecycleOwner, Observer {
            hideProgress()
            updateCells(it)
        })
    }

    /**
     * Registered at most once per view, from onCellSelected, and serves the detail responses for
     * every cell tapped afterwards.
     */
    private inner class BreachDetailObserver : Observer<Any?> {
        override fun onChanged(responseAny: Any?) {

            // The LiveData value is treated as a NetworkResponse of DWSBreachDetails; a null value
            // is ignored by the let below.
            val response: NetworkResponse<DWSBreachDetails>? =
                responseAny as NetworkResponse<DWSBreachDetails>?

            response?.let {
                if (it.status != null) {
                    if (Logger.isLoggable(
                            BreachHistoryFragment.getTag(),
                            Log.DEBUG
                        )
                    ) {
                        Logger.d(BreachHistoryFragment.getTag(), "Breach Detail Response " + it.status)
                    }

                    // Only SUCCESS and ERROR act; any other status, and a SUCCESS with null data,
                    // leaves the cells unchanged.
                    when (it.status) {

                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            it.data?.let { data ->
                                updateCellDetails(data)
                            }
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {

                            // The response message is passed as the error code; a null message
                            // becomes the text "null" through toString.
                            val breachCode = it.message.toString()
                            openErrorActivity(breachCode)
                        }
                        else -> {}
                    }
                }
            }


        }
    }

    private fun updateCells(addressedBreaches: java.util.ArrayList<DWSBreach>?) {

        // For a null or empty list the recycler is hidden and the empty-state text and border are
        // shown; focusing and announcing the text makes screen readers read the empty state aloud.
        if(addressedBreaches == null || addressedBreaches.isEmpty()){
            view!!.findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = View.GONE
            view!!.findViewById<VZWTextView>(R.id.noBreachesAddressedText)!!.visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.noBreachesAddressedTextBoarder)!!.visibility =  View.VISIBLE
            view!!.findViewById<VZWTextView>(R.id.noBreachesAddressedText)!!.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            view!!.findViewById<VZWTextView>(R.id.noBreachesAddressedText)!!.announceForAccessibility(getString(R.string._no_breaches_addressed))

        } else {
            view!!.findViewById<VZWTextView>(R.id.noBreachesAddressedText)!!.visibility =  View.GONE
            view!!.findViewById<View>(R.id.noBreachesAddressedTextBoarder)!!.visibility =  View.GONE
            view!!.findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = View.VISIBLE
            // The list is rebuilt from new BreachCell objects, so updateCellDetails afterwards
            // matches against these cells rather than the old ones.
            cells.clear()
            addressedBreaches.forEach {
                cells.add(BreachCell(it))
            }
            adapter.updateItems(cells)
        }
    }

    /**
     * A null or empty result is ignored here, unlike updateCells, so the list currently shown
     * stays on screen.
     */
    private fun showAlphabetical(addressedBreaches: java.util.ArrayList<DWSBreach>?) {
        if (addressedBreaches != null && addressedBreaches.isNotEmpty()) {
            cells.clear()
            addressedBreaches.forEach {
                cells.add(BreachCell(it))
            }
            adapter.updateItems(cells)
        }
    }

    /**
     * This has the same rebuild as showAlphabetical; the order comes from the view model, and a
     * null or empty result keeps the current list.
     */
    private fun showMostRecent(addressedBreachesWithRecent: java.util.ArrayList<DWSBreach>?) {
        if (addressedBreachesWithRecent != null && addressedBreachesWithRecent.isNotEmpty()) {
            cells.clear()
            addressedBreachesWithRecent.forEach {
                cells.add(BreachCell(it))
            }
            adapter.updateItems(cells)
        }
    }

    override fun onCellSelected(cell: BreachCell) {
        // A cell whose details are already set is never fetched again, so repeated taps on it make
        // no further network calls.
        if (cell.details == null) {
            breachViewModel.fetchBreachDetails(
                cell.breach.breachInfo.breachRefId,
                cell.breach.assetPublicId,
                PublicBreachTrigger.ADDRESSED_BREACH_LIST.value
            )
            // A single observer is registered on the LiveData per view. It runs updateCellDetails,
            // which matches by breachRefId.
            if (!breachViewModel.getBreachDetailsResult().hasObservers()) {
                breachViewModel.getBreachDetailsResult()
                    .observe(viewLifecycleOwner, BreachDetailObserver())
            }
        }
    }

    /**
     * Opens the additional-details dialog from the cell's cached details; if none have been
     * fetched yet, the dialog receives a null "breach_response" argument.
     */
    override fun onCellInfoClicked(cell: BreachCell) {
        val additionalBreachesWorry = AdditionalBreachesDetailsDialog()
        val bundle = Bundle()
        val response: DWSBreachDetails? = cell.details
        bundle.putParcelable("breach_response", response?.breachDetails)
        additionalBreachesWorry.arguments = bundle
        additionalBreachesWorry.show(
            childFragmentManager,
            AdditionalBreachesDetailsDialog.getLogTag()
        )
    }

    private fun updateCellDetails(breachDetails: DWSBreachDetails) {
        // The first cell with the same breachRefId receives the details; if no cell matches, for
        // example after the list was rebuilt, nothing is updated.
        cells.find { it.breach.breachInfo.breachRefId ==
                breachDetails.breachDetails.breachRefId }?.apply {
            val firstText =
                breachViewModel.formatBreachType(requireContext(), breachDetails.breachDetails)
            val secondText =
                breachViewModel.formatRemediation(requireContext(), breachDetails.breachDetails)
            val isPhoneAvailable = breachDetails.breachDetails.phoneNumberAvailable

            details = breachDetails
            this.firstText = firstText
            this.secondText = secondText
            this.isPhoneAvailable = isPhoneAvailable
        }
        // This refreshes the whole list even when no cell matched, because the changed row's
        // position is not tracked.
        adapter.notifyDataSetChanged()
    }

    private fun openErrorActivity(breachCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(
            activity
        )
        // SINGLE_TOP reuses an error activity that is already on top instead of stacking another
        // copy, and NO_ANIMATION suppresses the transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", breachCode)
        if (Logger.isLoggable(BreachOverviewListFragment.getLogTag(), Log.DEBUG)) {
            Logger.d(
                BreachOverviewListFragment.getLogTag(),
                "Error is breach history api, show error screen"
            )
        }
        startActivity(intent)
    }


    private fun showSortMenu(v: View) {
        val popup = PopupMenu(context, v)
        popup.menuInflater.inflate(R.menu.breach_sorting_menu, popup.menu)

        // Each item tap registers another observer tied to the view lifecycle; LiveData removes
        // them when the view is destroyed, and until then every one of them delivers updates.
        popup.setOnMenuItemClickListener { item ->
            return@setOnMenuItemClickListener when (item.itemId) {
                R.id.mostRecent -> {

                    breachViewModel.getMostRecentBreaches()
                        .observe(viewLifecycleOwner, Observer {
                            showMostRecent(it)
                        })

                    if (Logger.isLoggable(
                            TAG,
                            Log.DEBUG
                        )
                    ) {
                        Logger.d(TAG, "showing addressed breaches found recently")
                    }

                    true
                }
                R.id.alphabetical -> {
                    breachViewModel.getAlphabeticalBreaches()
                        .observe(viewLifecycleOwner, Observer {
                            showAlphabetical(it)
                        })
                    if (Logger.isLoggable(
                            TAG,
                            Log.DEBUG
                        )
                    ) {
                        Logger.d(TAG, "showing addressed breaches found alphabetically")
                    }

                    true
                }
                else -> false
            }
        }

        popup.show()
    }

    override fun onClick(v: View?) {
        // A null view is ignored, and only the sort label opens the menu.
        v ?: return
        when (v.id) {
            R.id.historySort -> {
                showSortMenu(v)
            }
        }
    }

    private fun isFromBreachesFoundTrigger(): Boolean {
        val intent = activity!!.intent
        var isTrigger = false
        // This counts as the trigger only when the extra is present and its value equals the key
        // string itself.
        if (intent != null && intent.hasExtra(getString(R.string.breaches_found_overview_trigger_action))) {
            val triggerValue =
                intent.getStringExtra(getString(R.string.breaches_found_overview_trigger_action))
            if (triggerValue == getString(R.string.breaches_found_overview_trigger_action)) {
                isTrigger = true
            }
        }
        return isTrigger
    }

    private fun isFromIdentityHomeTrigger(): Boolean {
        val intent = activity!!.intent
        var isTrigger = false
        if (intent != null && intent.hasExtra(getString(R.string.identity_homepage_trigger_action))) {
            val triggerValue =
                intent.getStringExtra(getString(R.string.identity_homepage_trigger_action))
            // This counts as the trigger only when the extra under the home-page key holds the
            // identity home page string.
            if (triggerValue == getString(R.string.identity_home_page)) {
                isTrigger = true
            }
        }
        return isTrigger
    }

    private fun sendScreenEvent() {
        // add analytics report
        isFromBreachesFoundTrigger()


        var identityType: String? = null
        // The report's identity type depends only on the home-page trigger: when it is set the
        // type is "Identity-Enrolled_Home_Page", and otherwise it is "Identity-Breaches_Found".
        identityType = if (isFromIdentityHomeTrigger()) {
            "Identity-Enrolled_Home_Page"
        } else {
            "Identity-Breaches_Found"
        }

        // Defaults to false when the activity was started without the "launched from messaging"
        // extra.
        val launchedFromMessaging =
            activity!!.intent.getBooleanExtra(
                "launched from messaging",
                false
            )
        val reportSession: ReportSession = ReportSessionImpl(context)

        // The report is built and sent only when the report session is enabled; otherwise no
        // screen event is recorded.
        if (reportSession.isEnabled) {

            val report: Report = AnalyticsHelper.createReport(
                context,
                "Identity-Search_History",
                identityType,
                "dashboard",
                launchedFromMessaging
            )
            reportSession.send(
                report
            )

            if (Logger.isLoggable(
                    TAG,
                    Log.DEBUG
                )
            ) {
                Logger.d(TAG, "sendBreachHistoryScreenEvent $report")
            }
        }
    }

    companion object {
        /**
         * Used as the log tag throughout the fragment and exposed through getTag for
         * BreachDetailObserver.
         */
        private val TAG = BreachHistoryFragment::class.java.simpleName
        fun getTag(): String {
            return TAG
        }
    }
}
