/*
 * Shows the user's monitored email assets from the vault in a list, each with a count of breaches
 * that are not removed, and sends users to the breach list, OTP verification or a confirm dialog
 * when they tap an email. Vault, breach and shared view models are set up in onViewCreated, and
 * then observeVaultResponse starts a chain. On a successful vault response, a new user fetches
 * breach history and then observes the breach list. Otherwise, counts are built from breaches
 * already held by the activity-scoped shared view models. Both paths end in
 * observeAssetsWithCounts, which fills the adapter and sets the add button. The chain is restarted
 * on resume, on back stack changes and by a local broadcast; the broadcast receiver and back stack
 * listener are registered in onResume and removed in onPause.
 */
package com.zenrivio.identity.ui.view.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.core.state.AnalyticsTriggerResolver
import com.zenrivio.identity.core.state.DwsStateManager
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.view.adapters.AssetListAdapter
import com.zenrivio.identity.ui.view.dialogs.AddEmailDialog
import com.zenrivio.identity.ui.view.dialogs.ConfirmEmailDialog
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWTextView
import com.zenrivio.wsstorage.ConfigManager
import com.ixsarix.utils.QuaveVexIntents

/**
 * Receives taps on list cells through AssetListAdapter.AssetClickListener; the adapter is given
 * this fragment as its listener.
 */
class EmailListFragment : BaseIdentityFragment(), AssetListAdapter.AssetClickListener {

    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    /**
     * Created in onViewCreated. The adapter!! calls in the receiver, onResume and the back stack
     * listener depend on the view having been created first.
     */
    private var adapter: AssetListAdapter? = null
    /**
     * The three shared view models come from ViewModelProvider(requireActivity()), so every
     * fragment in the same activity gets the same instances.
     */
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    private lateinit var userListSharedViewModel: UserListSharedViewModel
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    /**
     * The listener is kept in a field so that onPause removes the same instance that onResume
     * added.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * Refreshes the list when a "REMOVED_ASSET_FROM_VAULT" local broadcast arrives, by re-observing
     * the vault response while resumed and visible.
     */
    private val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Skips the refresh once the fragment is detached, because the refresh reads the view
            // lifecycle owner and the adapter.
            if (activity != null && isAdded) {
                Logger.d(TAG, "onReceive of local broadcast to refresh UI")
                // Only a resumed, visible fragment re-observes; a broadcast that arrives while the
                // fragment is hidden is dropped, not queued.
                if (isResumed && !isHidden) {
                    observeVaultResponse(adapter!!)
                }
            }
        }
    }

    companion object {
        /**
         * Used as the log tag and as the back stack entry name in openBreachListFragment.
         */
        val TAG = EmailListFragment::class.java.simpleName

        fun newInstance() = EmailListFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_email_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts with an empty list; rows arrive later through updateAssets in
        // observeAssetsWithCounts.
        val assetList = ArrayList<VaultService.AssetResponse>()
        adapter = AssetListAdapter(assetList, this@EmailListFragment)
        val recyclerView = view.findViewById<RecyclerView>(R.id.emailRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        // These two view models are scoped to this fragment, unlike the activity-scoped shared
        // ones below.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)

        assetSharedViewModel = ViewModelProvider(requireActivity())
            .get(AssetSharedViewModel::class.java)

        breachSharedViewModel = ViewModelProvider(requireActivity()).get(
            BreachSharedViewModel::class.java)

        userListSharedViewModel = ViewModelProvider(requireActivity()).get(
            UserListSharedViewModel::class.java)

        // The first call attaches the vault observer. Later calls from onResume and elsewhere
        // replace it rather than adding more, because observeVaultResponse removes existing
        // observers first.
        observeVaultResponse(adapter!!)

        // Sends the screen report once for each view creation.
        reportScreenView()
    }

    /**
     * Disables adding when the asset count reaches or exceeds the configured maximum. With a
     * maximum of 5, five assets show the notice and disable the button. Four assets enable it and
     * attach the dialog opener.
     */
    private fun updateAddButtonState(assets: ArrayList<VaultService.AssetResponse>) {
        val appContext = activity?.applicationContext
        val configManager = ConfigManager.getInstance(appContext)
        // The limit comes from ConfigManager, not from the adapter or the layout.
        val maxEmails = configManager.getMaxEmailCount()
        if (assets.size >= maxEmails)
        {
            requireView().findViewById<VZWTextView>(R.id.reachedMaxEmails).visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.addEmailButton).isEnabled = false
        }
        else
        {
            requireView().findViewById<VZWTextView>(R.id.reachedMaxEmails).visibility = View.GONE
            requireView().findViewById<VZWTextView>(R.id.addEmailButton).isEnabled = true
            // The click listener is set only in this branch; in the other branch the disabled
            // button receives no clicks.
            requireView().findViewById<VZWTextView>(R.id.addEmailButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val addDialog = AddEmailDialog()
                    // Shown with childFragmentManager, so the dialog is tied to this fragment's
                    // lifecycle.
                    addDialog.show(childFragmentManager, addDialog.getLogTag())
                }

            })
        }

    }

    /**
     * Removing this owner's observers before observing again keeps one observer, whichever of the
     * four callers runs. LiveData delivers its latest value to a new active observer, so each
     * re-observe runs the status branch again with the current response and rebuilds the list.
     */
    private fun observeVaultResponse(assetListAdapter: AssetListAdapter)
    {
        vaultViewModel.assetResponse.removeObservers(viewLifecycleOwner)
        vaultViewModel.assetResponse.observe(viewLifecycleOwner, Observer {
            // A null response matches no branch, so nothing happens.
            when(it?.status) {
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "getting assets from vault in progress")
                    }
                }
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "getting assets from vault success")
                    }
                    val dwsStateManager = DwsStateManager.getInstance(context)

                    // A new user fetches breach history from the network; an existing user reuses
                    // the breaches already held in the shared view models.
                    if (dwsStateManager.isNewUser)
                    {
                        fetchBreachHistory()
                    }
                    else
                    {
                        val breachCountsMap = countBreachesPerAsset()

                        observeAssetsWithCounts(breachCountsMap)
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "getting assets from vault failed")
                    }
                }
            }
        })
    }

    private fun fetchBreachHistory() {

        val triggerResolver = AnalyticsTriggerResolver()
        // The resolved trigger is computed before the request and used only for tracking on
        // success; the fetch itself always uses the fixed UPDATE_EMAIL_WITH_MONITORING_ON trigger.
        val resolvedTrigger = triggerResolver.resolve(requireActivity())
        val trigger = BreachHistoryTrigger.UPDATE_EMAIL_WITH_MONITORING_ON

        breachViewModel.fetchBreachHistory(trigger).observe(viewLifecycleOwner, Observer {
            when (it) {
                // IDEAL is logged with the same message as IN_PROGRESS and does nothing else.
                DWMServiceStatus.IDEAL -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "breach history api in progress")
                    }
                }
                DWMServiceStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "breach history api in progress")
                    }
                }
                DWMServiceStatus.SUCCESS -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "breach history api successful")
                    }

                    // Tracking runs on each SUCCESS emission this observer receives, before the
                    // breach list is observed.
                    breachViewModel.trackBreachHistory(resolvedTrigger, "Identity-Monitored_Emails")

                    observeBreachList()
                }
                DWMServiceStatus.FAILURE -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "breach history api failed show error screen for retry")
                    }
                    // On failure, only the progress is dismissed; this path never reaches
                    // observeAssetsWithCounts.
                    dismissProgress()
                }
                else -> {
                }
            }
        })
    }

    private fun observeBreachList() {

        // Same remove-then-observe pattern as observeVaultResponse, so repeated successes leave
        // one breach list observer.
        breachViewModel.breachList.removeObservers(viewLifecycleOwner)
        breachViewModel.breachList.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            // A null or empty breach list attaches the asset observer with no breach counts.
            if (!it.isNullOrEmpty()) {
                // On this path the counts come from breachViewModel, not from
                // countBreachesPerAsset.
                val breachCountsMap = breachViewModel.getBreachCountsByAsset()

                observeAssetsWithCounts(breachCountsMap)
            } else {
                observeAssetsWithCounts(HashMap())
            }
        })
    }


    /**
     * The observer captures breachCountsMap, so later asset emissions keep using this map until
     * the method is called again with a new one.
     */
    private fun observeAssetsWithCounts(breachCountsMap: HashMap<String, Int>)
    {
        vaultViewModel.assets.removeObservers(viewLifecycleOwner)
        vaultViewModel.assets.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it != null) {
                // The adapter gets the list from buildDisplayList, while the add button check
                // counts the raw list it.
                adapter?.updateAssets(vaultViewModel.buildDisplayList(it), breachCountsMap)
                updateAddButtonState(it)
            }
        })
    }

    // Counts the breaches that are not removed for each asset id.
    private fun countBreachesPerAsset(): HashMap<String, Int> {


        // The user list flow reads from userListSharedViewModel and any other flow from
        // breachSharedViewModel; a null value in either gives an empty map.
        var breaches = emptyList<DWSBreach>()

        if (isUserListFlow()) {
            breaches = userListSharedViewModel.breaches.value ?: emptyList()
        } else {
            breaches = breachSharedViewModel.breaches.value ?: emptyList()
        }

        val assetIds = ArrayList<String>()

        // assetIds holds one entry per breach, so it has duplicates; each duplicate writes the
        // same key with the same count again.
        assetIds.addAll(breaches.map { breach ->
            breach.assetId
        })
        val hashMap = HashMap<String, Int>()

        // Example: breaches A (kept), A (removed) and B (removed) give assetIds [A, A, B] and the
        // map {A=1, B=0}. An asset with only removed breaches maps to 0, and an asset with no
        // breaches has no key.
        for (index in 0 until assetIds.size){
            hashMap[assetIds[index]] = ArrayList(breaches.filter { breach ->
                breach.assetId == assetIds[index] && !breach.isRemoved
            }).size
        }

        return hashMap
    }

    override fun onResume() {
        super.onResume()
        when {
            // The single branch re-observes only when the fragment is resumed and not hidden.
            isResumed && !isHidden -> {
                observeVaultResponse(adapter!!)
                if (Logger.isLoggable(TAG, Log.DEBUG))
                {
                    Logger.d(TAG, "on resume of email list called")
                }
            }

        }

        // Both registrations run on every resume and are undone in onPause, so they stay paired
        // one to one.
        registerBackStackListener()
        registerRefreshReceiver()
    }

    override fun onPause() {
        super.onPause()
        unregisterRefreshReceiver()
        // Uses the same fragmentManager getter as registerBackStackListener, so the removal
        // reaches the manager the listener was added to.
        backStackListener?.let { fragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
    }

    private fun registerBackStackListener()
    {
        // This local value shadows the fragmentManager property for the rest of the method.
        val fragmentManager = fragmentManager
        backStackListener = object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (Logger.isLoggable(TAG, Log.DEBUG))
                {
                    Logger.d(TAG, "add on back stack called")
                }
                // Any back stack change, such as returning from UserBreachListFragment,
                // re-observes so the list is rebuilt from the current vault response.
                observeVaultResponse(adapter!!)
            }
        }
        fragmentManager?.addOnBackStackChangedListener(backStackListener!!)
    }

    override fun onAssetClicked(cell: VaultService.AssetResponse) {
        // The selection is stored in the activity-scoped view model before any branch runs.
        assetSharedViewModel.selectAsset(cell)

        // ownerValidated must be non-null here. A validated email opens the breach list, the
        // unvalidated primary email goes to OTP, and any other unvalidated email gets
        // ConfirmEmailDialog.
        if (cell.meta.assetMeta.ownerValidated!!) {
            openBreachListFragment(cell)
        }
        else {
            if (cell.value == DwsStateManager.getInstance(context).primaryEmail) {
                openOtpVerification(cell)
            }
            else {
                val dialog = ConfirmEmailDialog(cell)
                dialog.show(childFragmentManager, dialog.getLogTag())
            }
        }
    }

    private fun openOtpVerification(data: VaultService.AssetResponse) {
        // With CLEAR_TOP and SINGLE_TOP together, an OTP activity already in the task is brought
        // to the top and reused instead of a new one being created.
        val otpVerificationActivity = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(context)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // navigate to otp activity screen
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "primary email is yet to be validated show otp screen")
        }

        // The primary email and OTP flow are written to DwsStateManager before the activity
        // starts; the asset id and email are also passed as extras keyed by string resources.
        DwsStateManager.getInstance(context).primaryEmail = data.value

        DwsStateManager.getInstance(context).setOtpFlow(
            OTPFlow.ADD_ASSET.value
        )

        otpVerificationActivity.putExtra(
            getString(R.string.user_asset_id),
            data.publicId
        )
        otpVerificationActivity.putExtra(getString(R.string.user_email), data.value)

        startActivity(otpVerificationActivity)
    }

    private fun openBreachListFragment(data: VaultService.AssetResponse) {
        val fm: FragmentActivity? = activity
        if (fm != null) {
            var nextFragment = UserBreachListFragment()
            // Replaces the overview container and adds the transaction to the back stack under
            // TAG, so pressing back returns here and fires the back stack listener.
            fm.supportFragmentManager
                .beginTransaction()
                .replace(R.id.identityOverviewContainer, nextFragment, UserBreachListFragment.TAG)
                .addToBackStack(TAG)
                .commit()
        }
    }

    /**
     * Returns true only when the activity intent carries the trigger extra and it equals
     * user_list_fragment_flow; a missing extra or any other value returns false.
     */
    private fun isUserListFlow(): Boolean {
        val intent = activity?.intent
        if (intent != null && intent.hasExtra(getString(R.string.user_list_fragment_trigger_action))) {
            val flow =
                (intent.getStringExtra(
                    getString(R.string.user_list_fragment_trigger_action)
                )
                        )
            if (flow == getString(R.string.user_list_fragment_flow)) {
                return true
            }
        }

        return false
    }

    private fun registerRefreshReceiver() {
        val appContext =
            activity?.applicationContext
        if (appContext != null) {
            // Registers through the application context, and unregisterRefreshReceiver uses the
            // same receiver object so the pair matches.
            LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(refreshReceiver, IntentFilter("REMOVED_ASSET_FROM_VAULT"))
        }
    }

    private fun unregisterRefreshReceiver() {
        val appContext =
            activity?.applicationContext
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext)
                .unregisterReceiver(refreshReceiver)
        }
    }

    private fun reportScreenView() {
        val reportSender: ReportSession = ReportSessionImpl(context)
        // Nothing is sent when reporting is disabled.
        if (reportSender.isEnabled()) {
            // The messaging flag defaults to false when the extra is missing; activity!! requires
            // the fragment to be attached.
            val launchedFromMessaging = activity!!.intent.getBooleanExtra("launched from messaging", false)
            val report =
                AnalyticsHelper.createReport(context, "Identity-Monitored_Emails", "Identity-Enrolled_Home_Page", "dashboard", launchedFromMessaging)
            reportSender.send(report)
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "sendMonitoredEmailScreenEvent $report")
            }
        }
    }

    /**
     * Observers bound to viewLifecycleOwner are removed by LiveData when the view is destroyed, so
     * no manual cleanup is done here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
