/*
 * Shows the breaches for one email asset, which another screen selects through the activity-scoped
 * AssetSharedViewModel. The header shows the address in bold and marks it if it is the primary
 * email, and the screen also has an edit or change-primary button and a sort menu. onViewCreated
 * wires the view models and adapter, shows progress and calls loadBreachHistory, which observes
 * the fetch status; SUCCESS then starts observeBreaches to fill the list, and FAILURE opens an
 * error activity. The breachRequested flag stops onResume from fetching again right after
 * onViewCreated, and onPause clears it so each later resume fetches again. Local broadcasts,
 * registered only between resume and pause, either rebuild the screen or go back.
 */
package com.zenrivio.identity.ui.view.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.core.manager.AnalyticsTriggerResolver
import com.zenrivio.identity.core.manager.DwsStateManager
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.view.adapter.BreachAdapter2
import com.zenrivio.identity.ui.view.dialogs.ChangePrimaryEmailDialog
import com.zenrivio.identity.ui.view.dialogs.EditEmailDialog
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.utils.CustomTypefaceSpan
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

import java.util.ArrayList

/**
 * Acts as click listener for the sort control and as the adapter's row click listener, so both
 * routes end in this fragment.
 */
class UserBreachListFragment : BaseIdentityFragment(), View.OnClickListener,
    BreachAdapter2.BreachClickListener {

    private lateinit var breachViewModel: BreachViewModel
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    private var breachAdapter: BreachAdapter2? = null
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    private var asset: VaultService.AssetResponse? = null
    private lateinit var userListSharedViewModel: UserListSharedViewModel
    /**
     * Set to true by loadBreachHistory and back to false in onPause; onResume fetches only while
     * it is false.
     */
    private var breachRequested: Boolean = false
    /**
     * Keeps the status LiveData of the last fetch so the next loadBreachHistory can drop its
     * observers first; otherwise old fetches would keep running the status handler.
     */
    private var breachStatusLiveData: LiveData<*>? = null
    /**
     * Assigned at the end of onViewCreated and read by the SUCCESS branch when screen analytics
     * are sent.
     */
    private lateinit var  triggerForAnalytics : String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_breach_details_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.title = getString(R.string.email_details)
        // All four view models come from the activity's ViewModelProvider, so the selected asset,
        // the selected breach and the breach list are shared with other fragments of that
        // activity.
        breachViewModel = ViewModelProvider(requireActivity()).get(BreachViewModel::class.java)
        breachSharedViewModel =
            ViewModelProvider(requireActivity()).get(BreachSharedViewModel::class.java)
        userListSharedViewModel =
                ViewModelProvider(requireActivity()).get(UserListSharedViewModel::class.java)
        assetSharedViewModel =
                ViewModelProvider(requireActivity()).get(AssetSharedViewModel::class.java)
        // The selected asset is read once here, not observed; a new selection shows only when the
        // view is created again, for example by reloadFragment.
        asset = assetSharedViewModel.getSelectedAsset().value
        var userMail= SpannableString(asset?.value)
        var boldFont = CustomTypefaceSpan(getString(R.string.vsm_bold_font), FontLoader.getTypeface(context, getString(R.string.vsm_bold_font)))
        // The span covers the whole address from index 0 to its length, and the !! requires a
        // selected asset with a non-null value here.
        userMail.setSpan(boldFont,0,asset?.value!!.length,0)
        var string =SpannableStringBuilder()
        var dwsStateManager: DwsStateManager = DwsStateManager.getInstance(this.context)
        // When the address equals the stored primary email, the email_primary text is appended
        // after the bold address; otherwise only the address is shown.
        if(asset?.value== dwsStateManager.getPrimaryEmail()){
            requireView().findViewById<VZWTextView>(R.id.userEmailText).text= string.append(userMail).append(getString(R.string.email_primary))
        }
        else {
            requireView().findViewById<VZWTextView>(R.id.userEmailText).text= string.append(userMail)
        }
        requireView().findViewById<VZWTextView>(R.id.sorting).setOnClickListener(this)
        // The adapter starts empty and is filled only by observeBreaches or the sort menu.
        breachAdapter = BreachAdapter2(ArrayList(), this)
        val linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.userBreachListRecyclerView).apply {
            layoutManager = linearLayoutManager
        }
        requireView().findViewById<RecyclerView>(R.id.userBreachListRecyclerView).apply {
            adapter = breachAdapter
        }
        // Progress stays visible until the first breach list emission or launchErrorActivity
        // dismisses it; IN_PROGRESS and IDEAL leave it showing.
        showProgress(getString(R.string.loading_breach_list))
         // allow breach API call now, call it
        loadBreachHistory()
        updatePrimaryEmailUi(asset?.value)
        var analyticsTriggerResolver = AnalyticsTriggerResolver()
        triggerForAnalytics = analyticsTriggerResolver.getTrigger(requireActivity())
        // Clears the pending new-breaches flag because the user is now looking at the list.
        dwsStateManager.setNewBreachesPending(false)
    }


    /**
     * Marks the fetch as requested and drops the observers of the previous status LiveData. It
     * then observes the new one under the view lifecycle, so callbacks stop when the view is
     * destroyed.
     */
    private fun loadBreachHistory(){
        breachRequested = true
        breachStatusLiveData?.removeObservers(viewLifecycleOwner)
        breachViewModel.fetchBreachHistory(BreachHistoryTrigger.USER_ACTIVE_BREACH_LIST)
            .also { breachStatusLiveData = it }
            .observe(viewLifecycleOwner, Observer { breachReceiveResult ->
                if (breachReceiveResult != null) {
                    when (breachReceiveResult) {
                        DWMServiceStatus.SUCCESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api successful, set time")
                            }
                            // Records success for this asset's publicId, and only after that is
                            // the breach list observed, so the adapter is not filled before a
                            // successful fetch.
                            breachViewModel.saveBreachHistoryStatus(asset!!.publicId, "success")
                            breachViewModel.sendScreenAnalytics(triggerForAnalytics,"Identity-Email_Breaches_List")
                            observeBreaches(breachAdapter!!)
                        }
                        DWMServiceStatus.FAILURE -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(
                                    TAG,
                                    "breach history api failed show error screen for retry"
                                )
                            }
                            breachViewModel.saveBreachHistoryStatus(asset!!.publicId, "failure")

                            // The error code passed to the error screen is the one DwsStateManager
                            // holds at the moment of failure.
                            launchErrorActivity(DwsStateManager.getInstance(context).getBreachErrorCode())
                        }
                        DWMServiceStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api in progress")
                            }
                        }
                        // IDEAL is handled like IN_PROGRESS: it only logs and keeps waiting for a
                        // final status.
                        DWMServiceStatus.IDEAL ->{
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api in progress")
                            }
                        }else -> {}
                    }
                }
            })

    }
    /**
     * Runs on each SUCCESS; the observer is removed first so repeated successes do not stack
     * duplicate observers on the same list.
     */
    private fun observeBreaches(breachAdapter: BreachAdapter2) {
        breachViewModel.getBreachList().removeObservers(viewLifecycleOwner)
        breachViewModel.getBreachList().observe(viewLifecycleOwner,  { breachesList ->
            userListSharedViewModel.setBreachList(breachesList)
            dismissProgress()
            // A non-empty list can still hold no breaches for this asset, so the per-asset count
            // decides. For example, if the list holds breaches only for two other emails, the
            // count for this publicId is 0, the adapter is emptied and the no-breaches panel is
            // shown.
            if (!breachesList.isEmpty()) {
                if (breachViewModel.getBreachCount(asset!!.publicId) == 0) {
                    breachAdapter.updateBreaches(ArrayList())
                    // set great news text if no breaches found
                    requireView().findViewById<VZWTextView>(R.id.userListGreatNewNoBreachesFound).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.userListGreatNewNoBreachesFoundBoarder).visibility = View.VISIBLE
                }
                else {
                    requireView().findViewById<VZWTextView>(R.id.userListGreatNewNoBreachesFound).visibility = View.GONE
                    requireView().findViewById<View>(R.id.userListGreatNewNoBreachesFoundBoarder).visibility = View.GONE
                    // Breaches are taken for the selected asset's publicId, or else for the id
                    // stored in the fragment arguments under the user_asset_id key.
                    if(asset != null)
                        breachAdapter.updateBreaches(breachViewModel.getBreaches(asset!!.publicId))
                    else breachAdapter.updateBreaches(breachViewModel.getBreaches(arguments?.getString(
                        getString(R.string.user_asset_id))))
                }

            } else if (breachesList.isEmpty()) {
                // An empty list gets the same result as a zero count: an empty adapter and the
                // visible no-breaches panel.
                breachAdapter.updateBreaches(ArrayList())
                // set great news text if no breaches found
                requireView().findViewById<VZWTextView>(R.id.userListGreatNewNoBreachesFound).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.userListGreatNewNoBreachesFoundBoarder).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Chooses the button's label and dialog by comparing the address with the stored primary
     * email. For the primary email it shows the description and opens ChangePrimaryEmailDialog;
     * otherwise it hides the description and opens EditEmailDialog. Each call replaces the
     * button's previous listener.
     */
    private fun updatePrimaryEmailUi(emailId: String?) {
        val dwsManager : DwsStateManager = DwsStateManager.getInstance(context)
        if (dwsManager.getPrimaryEmail() == emailId) {
            requireView().findViewById<VZWTextView>(R.id.primaryEmailDesc).visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.editEmailButton).text =
                getString(R.string.change_primary_email)
            requireView().findViewById<VZWTextView>(R.id.editEmailButton).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val changePrimaryEmailDialog: ChangePrimaryEmailDialog =
                            ChangePrimaryEmailDialog()
                    changePrimaryEmailDialog.show(childFragmentManager, changePrimaryEmailDialog.logTag)
                }
            })
        } else {
            requireView().findViewById<VZWTextView>(R.id.primaryEmailDesc).visibility = View.GONE
            requireView().findViewById<VZWTextView>(R.id.editEmailButton).text =
                getString(R.string.edit_this_email)
            requireView().findViewById<VZWTextView>(R.id.editEmailButton).setOnClickListener(object  : View.OnClickListener{
                override fun onClick(v: View?) {
                    val editEmailDialog: EditEmailDialog = EditEmailDialog(true,"")
                    editEmailDialog.show(childFragmentManager, editEmailDialog.logTag)
                }
            })
        }
    }

    /**
     * Sorting replaces the adapter contents with a list from the view model. The choice is not
     * stored, so the next breach list emission restores the order from getBreaches.
     */
    private fun showSortingMenu(view: View?) {
        val popup = PopupMenu(context, view)
        popup.menuInflater.inflate(R.menu.breach_sorting_menu, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.mostRecent -> {
                    breachAdapter?.updateBreaches(breachViewModel.getBreachesByMostRecent(asset?.publicId))
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "showing breaches found recently")
                    }
                    // Returning true marks the menu click as handled; unknown items return false.
                    return@setOnMenuItemClickListener true
                }
                R.id.alphabetical -> {
                    breachAdapter?.updateBreaches(breachViewModel.getBreachesAlphabetically(asset?.publicId))
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "showing breaches found alphabetically")
                    }
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }
        popup.show()
    }

    /**
     * The receivers are registered on every resume and removed in onPause, so broadcasts are only
     * handled while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        registerReceivers()
        if (!breachRequested) {
            loadBreachHistory()
        }
    }

    override fun onPause() {
        super.onPause()
        breachRequested = false // Next API call is allowed only from onResume
        unregisterReceivers()
    }

    override fun onDestroy() {
        // Puts the user-list flow value into the hosting activity's intent under the
        // trigger-action key before the fragment is destroyed.
        activity?.intent?.putExtra(getString(R.string.user_list_fragment_trigger_action), getString(R.string.user_list_fragment_flow))
        super.onDestroy()
    }

    /**
     * The breach is stored in the shared view model before navigation because the details fragment
     * is created without arguments and reads its breach from there.
     */
    override fun onBreachClicked(dwsBreach: DWSBreach) {
        breachSharedViewModel.setSelectedBreach(dwsBreach)
        showBreachDetails(dwsBreach)
    }

    private fun showBreachDetails(breach: DWSBreach) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "account breach clicked, show details $breach")
        }
        val tx = activity?.supportFragmentManager?.beginTransaction()
        // Replaces the overview container and adds a back stack entry named with
        // EmailListFragment.TAG, so back returns here; the second instance is built only to get
        // its tag.
        tx?.replace(R.id.identityOverviewContainer, IndividualBreachDetailsFragment(), IndividualBreachDetailsFragment().getFragmentTag())
            ?.addToBackStack(EmailListFragment.TAG)?.commit()

    }

    /**
     * Detaching and attaching rebuilds the view, so onViewCreated runs again: it reads the asset
     * and primary email again and starts a new fetch.
     */
    fun reloadFragment() {
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this)
                .commit()
    }
    /**
     * Rebuilds the screen after a primary email change so the header suffix and the button's label
     * and dialog match the new primary email.
     */
    private val primaryEmailReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The activity and isAdded check keeps the handler from touching the fragment once it
            // has left its activity.
            if (activity != null && isAdded) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(
                            TAG,
                            "onReceive of local broadcast to refresh UI after primary email change"
                    )
                }
                reloadFragment()
            }
        }
    }
    /**
     * Leaves the screen when the asset is removed from the vault, since its breach list no longer
     * applies.
     */
    private val removedAssetReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (activity != null && isAdded) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(
                            TAG,
                            "onReceive of delete local broadcast go back"
                    )
                }
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Uses the application context's LocalBroadcastManager; senders must use exactly these action
     * strings for the receivers to fire.
     */
    private fun registerReceivers() {
        val lbm: LocalBroadcastManager? =
                activity?.applicationContext?.let {
                    LocalBroadcastManager.getInstance(
                            it
                    )
                }
        lbm?.registerReceiver(primaryEmailReceiver, IntentFilter("CHANGED_PRIMARY_EMAIL"))
        lbm?.registerReceiver(removedAssetReceiver, IntentFilter("REMOVED_ASSET_FROM_VAULT"))
    }

    /**
     * If the activity is already gone, no manager is found and nothing is unregistered.
     */
    private fun unregisterReceivers() {
        val lbm: LocalBroadcastManager? =
                activity?.applicationContext?.let {
                    LocalBroadcastManager.getInstance(
                            it
                    )
                }
        lbm?.unregisterReceiver(primaryEmailReceiver)
        lbm?.unregisterReceiver(removedAssetReceiver)
    }

    /**
     * SINGLE_TOP reuses an error activity already at the top instead of stacking another, and
     * NO_ANIMATION suppresses the transition; the code travels under the breach_error_code extra.
     */
    private fun launchErrorActivity(errorCode: String) {
        val breachFailureIntent: Intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        breachFailureIntent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        breachFailureIntent.putExtra("breach_error_code", errorCode)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Error is breach history api, show error screen")
        }
        startActivity(breachFailureIntent)
        dismissProgress()
    }

    companion object {
        /**
         * Log tag used by every Logger call in this fragment.
         */
        val TAG: String = UserBreachListFragment::class.java.simpleName
    }

    override fun onClick(v: View?) {
        // Only the sorting view is registered with this listener; any other id is ignored.
        when(v?.id){
            R.id.sorting -> showSortingMenu(v)


        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
