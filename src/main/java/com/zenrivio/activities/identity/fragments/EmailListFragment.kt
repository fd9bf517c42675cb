/*
 * Lists the user's monitored email assets from the vault, each with its count of unremediated
 * breaches, and sends taps to a breach list, OTP verification or a confirm dialog. After setup,
 * observeVaultAssets starts the chain. On a vault success with monitoring on, it goes through
 * fetchBreachHistory and observeBreachList to observeAssetBreachCounts; with monitoring off,
 * counts come from buildBreachCountMap instead. observeAssetBreachCounts fills the adapter and
 * sets the add button state. The same reload runs on resume, on any back stack change, and on the
 * local "REMOVED_ASSET_FROM_VAULT" broadcast, whose listener and receiver are added in onResume
 * and removed in onPause.
 */
package com.zenrivio.activities.identity.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.activities.identity.dialogs.AddEmailDialog
import com.zenrivio.activities.identity.dialogs.ConfirmEmailDialog
import com.zenrivio.activities.identity.elements.EmailAdapter
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.data.Asset2
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.VZWTextView
import com.zenrivio.wsstorage.ConfigManager
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class EmailListFragment : BaseIdentityFragment(), EmailAdapter.EmailCellListener {
    /**
     * Vault and breach view models are scoped to this fragment in onViewCreated, so their data is
     * dropped with it.
     */
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var emailAdapter: EmailAdapter
    /**
     * These three are scoped to the activity, so the selected asset and breach lists are shared
     * with other fragments of the same activity.
     */
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    private lateinit var userListSharedViewModel: UserListSharedViewModel
    private lateinit var assetSharedViewModel: AssetSharedViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_email_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty and is filled only by observeAssetBreachCounts; passing this as
        // listener routes cell taps to onCellClicked.
        emailAdapter = EmailAdapter(ArrayList(), this)
        val emailRecyclerView =  view.findViewById<RecyclerView>(R.id.emailRecyclerView)!!
        emailRecyclerView.layoutManager = LinearLayoutManager(activity)
        emailRecyclerView.adapter = emailAdapter

        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        assetSharedViewModel = ViewModelProvider(requireActivity()).get(AssetSharedViewModel::class.java)
        breachSharedViewModel = ViewModelProvider(requireActivity()).get(BreachSharedViewModel::class.java)
        userListSharedViewModel = ViewModelProvider(requireActivity()).get(UserListSharedViewModel::class.java)

        // The view models must be assigned first, because the lateinit fields are read as soon as
        // the observers fire.
        observeVaultAssets(emailAdapter)
        reportScreenView()
    }

    private fun updateAddButtonState(assetList : MutableList<Asset2>) {
        // With a limit of 3, a list of 3 or more shows the limit label and disables the button,
        // while 2 hides the label and enables it.
        val maxEmailCount = ConfigManager.getInstance(activity?.applicationContext).getDwsMonitorEmailCount()
        // Reaching the configured limit disables adding; below it the button is enabled with a
        // dialog listener.
        if (assetList.size >= maxEmailCount) {
            // A null view or missing id throws here, so this must only run while the fragment's
            // view exists.
            view?.findViewById<VZWTextView>(R.id.reachedMaxEmails)!!.visibility = View.VISIBLE
            view?.findViewById<VZWTextView>(R.id.addEmailButton)!!.isEnabled = false
        } else {
            view?.findViewById<VZWTextView>(R.id.reachedMaxEmails)!!.visibility = View.GONE
            view?.findViewById<VZWTextView>(R.id.addEmailButton)!!.isEnabled = true
            // The listener is attached only in the enabled branch, and each call attaches it
            // again.
            view?.findViewById<VZWTextView>(R.id.addEmailButton)!!.setOnClickListener {
                val addEmailDialog = AddEmailDialog()
                // The dialog goes on the child fragment manager, so it belongs to this fragment
                // rather than the activity.
                addEmailDialog.show(childFragmentManager, addEmailDialog.getLogTag())
            }
        }
    }

    /**
     * Each call adds another observer on what fetchAssets returns, tied to the view lifecycle so
     * it is removed when the view is destroyed.
     */
    private fun observeVaultAssets(emailAdapter: EmailAdapter) {
        vaultViewModel.fetchAssets().observe(
            viewLifecycleOwner,
            { responseStatus ->
                val status = responseStatus
                // A null response gives a null status, which falls to the else branch and does
                // nothing.
                when (status?.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "getting assets from vault success")
                        }
                        // Monitoring on means breach counts must come from a fresh breach history
                        // load; off means locally held breaches are used.
                        if (IdentityStorage.getInstance(context).isMonitoringEnabled()) {
                            fetchBreachHistory()
                        } else {
                            observeAssetBreachCounts(buildBreachCountMap())
                        }
                    }
                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "getting assets from vault in progress")
                        }
                    }
                    NetworkResponse.NetworkStatus.ERROR -> {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "getting assets from vault failed")
                        }
                    }
                    else -> {}
                }
            }
        )
    }

    private fun fetchBreachHistory() {
        val flowTriggerResolver = FlowTriggerResolver()
        // The trigger is resolved once before loading and captured for the success callback's
        // analytics call.
        val triggerForAnalytics = flowTriggerResolver.getTrigger(requireActivity())
        breachViewModel.loadBreachHistory(BreachHistoryTrigger.UPDATE_EMAIL_WITH_MONITORING_ON)
            .observe(viewLifecycleOwner) { dwmServiceStatus ->
                when (dwmServiceStatus) {
                    DWMServiceStatus.SUCCESS -> {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "breach history api successful")
                        }
                        breachViewModel.trackBreachHistoryResult(
                            triggerForAnalytics,
                            "Identity-Monitored_Emails"
                        )

                        // Only success goes on to the breach list; failure stops without updating
                        // the email list, and the other states just log.
                        observeBreachList()
                    }
                    DWMServiceStatus.FAILURE -> {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(
                                TAG,
                                "breach history api failed show error screen for retry"
                            )
                        }
                        hideProgress()
                    }
                    DWMServiceStatus.IN_PROGRESS -> {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "breach history api in progress")
                        }
                    }
                    DWMServiceStatus.IDEAL ->{
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "breach history api in progress")
                        }
                    }
                }
            }
    }

    private fun observeBreachList() {
        breachViewModel.getBreachList().observe(
            viewLifecycleOwner,
            { dwsBreachList ->
                if (dwsBreachList != null) {
                    observeAssetBreachCounts(breachViewModel.getAssetBreachCounts())
                }
            }
        )
    }


    private fun observeAssetBreachCounts(breachCount: HashMap<String, Int>) {
        vaultViewModel.getAssets().observe(
            viewLifecycleOwner,
            { responseList ->
                responseList?.let {
                    val mutableResponseList = arrayListOf<Asset2>()
                    for (response in responseList) {
                        // A null ownerValidated counts as not validated, so such cells take the
                        // OTP or confirm path when tapped.
                        mutableResponseList.add(Asset2(value = response.value,
                            isValidated = response.meta.assetMeta.ownerValidated ?: false,
                        assetPublicId = response.publicId))
                    }
                    // The adapter gets the arranged list, while the button check below only needs
                    // the unarranged list's size.
                    emailAdapter.updateAssets(vaultViewModel.arrangeAssets(mutableResponseList), breachCount)
                    updateAddButtonState(mutableResponseList)
                }
            }
        )
    }

    // Counts the not yet remediated breaches of each asset, keyed by the asset's public id
    private fun buildBreachCountMap(): HashMap<String, Int> {

        // The breach source depends on how the activity was launched, and a null LiveData value
        // becomes an empty list, giving an empty map.
        val localBreachList: List<DWSBreach> =
            if (isFromUserListFlow()) {
                userListSharedViewModel.getBreaches().value ?: listOf()
            } else {
                breachSharedViewModel.getBreaches().value ?: listOf()
            }

        val assetPublicIdList = localBreachList.map {
            it.assetPublicId
        }


        val assetBreachesMap = HashMap<String, Int>()
        // For breaches A (open), A (remediated) and B (remediated), the result is A to 1 and B to
        // 0; a repeated id just writes the same count again.
        assetPublicIdList.forEach {
            assetBreachesMap[it] =
                localBreachList.filter { dwsBreach ->
                    (dwsBreach.assetPublicId == it && !dwsBreach.isRemediate)
                }.size
        }

        return assetBreachesMap
    }

    override fun onResume() {
        super.onResume()
        // The reload is skipped while the fragment is hidden, but the listener and receiver below
        // are registered either way.
        if (isResumed && !isHidden) {
            observeVaultAssets(emailAdapter)
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "on resume of email list called")
            }
        }
        registerBackStackListener()
        registerLocalReceiver()
    }

    override fun onPause() {
        super.onPause()
        // Removing both here pairs with onResume, so neither fires while paused and neither is
        // registered twice.
        fragmentManager?.removeOnBackStackChangedListener(backStackListener)
        unregisterLocalReceiver()
    }

    /**
     * Any back stack change reloads the list, for example popping back from UserBreachListFragment
     * after it was opened from here.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "add on back stack called")
        }
        observeVaultAssets(emailAdapter)
    }

    private fun registerBackStackListener() {
        fragmentManager?.addOnBackStackChangedListener(backStackListener)
    }

    override fun onCellClicked(cell: Asset2) {
        // The selection is stored in the activity-shared model before navigating, so the next
        // screen can read it.
        assetSharedViewModel.setSelectedAsset(cell)

        // The order matters: a validated primary email opens its breach list, and only unvalidated
        // primary emails go to OTP.
        when {
            cell.isValidated -> {
                openBreachList(cell)
            }
            cell.value == IdentityStorage.getInstance(context).getPrimaryEmail() -> {
                openOtpVerification(cell)
            }
            else -> {
                val confirmEmailDialog = ConfirmEmailDialog(cell)
                confirmEmailDialog.show(childFragmentManager, confirmEmailDialog.logTag)
            }
        }
    }

    private fun openOtpVerification(cell: Asset2) {
        // The flags reuse an existing OTP activity on top and clear the activities above it, with
        // no transition animation.
        val intent = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(context)
            .setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "primary email is yet to be validated show otp screen")
        }
        // Storage gets the address and the ADD_ASSET flow before launch, alongside the id and
        // email sent as extras.
        IdentityStorage.getInstance(context).setCurrentMailAddress(cell.value)
        IdentityStorage.getInstance(context).setOtpFlow(OTPFlow.ADD_ASSET.value)
        intent.putExtra(getString(R.string.user_asset_id), cell.assetPublicId)
        intent.putExtra(getString(R.string.user_email), cell.value)
        startActivity(intent)
    }

    private fun openBreachList(cell: Asset2) {
        // With no activity attached, nothing happens.
        activity?.let { activity ->
            val userBreachListFragment = UserBreachListFragment()
            // The replace targets the activity's container and is added to the back stack under
            // this TAG, so Back returns here and fires backStackListener.
            activity.supportFragmentManager.beginTransaction()
                .replace(
                    R.id.identityOverviewContainer,
                    userBreachListFragment,
                    UserBreachListFragment.getTag()
                )
                .addToBackStack(TAG)
                .commit()
        }
    }

    private fun isFromUserListFlow(): Boolean {
        // The result is true only when the trigger extra exists and equals the user list flow
        // string; a missing intent or extra gives false.
        return if (activity?.intent == null) {
            false
        } else {
            requireActivity().intent.hasExtra(
                getString(
                    R.string.user_list_fragment_trigger_action
                )
            ) && requireActivity().intent.getStringExtra(
                getString(R.string.user_list_fragment_trigger_action)
            ) == getString(R.string.user_list_fragment_flow)
        }
    }

    private fun registerLocalReceiver() {
        // The application context is used so registration and removal go through the same
        // LocalBroadcastManager instance.
        activity?.applicationContext?.run {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                    refreshReceiver,
                    IntentFilter("REMOVED_ASSET_FROM_VAULT")
                )
        }
    }

    private fun unregisterLocalReceiver() {
        activity?.applicationContext?.run {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        }
    }

    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that arrive after detach are ignored, because observeVaultAssets needs
            // the activity and view lifecycle.
            if (activity != null && isAdded) {
                Logger.debug(TAG, "onReceive of local broadcast to refresh UI")
                // Reloads the assets so a removed asset disappears from the list.
                observeVaultAssets(emailAdapter)
            }
        }
    }

    private fun reportScreenView() {
        // The screen event is sent only when the report session is enabled, and a missing
        // "launched from messaging" extra counts as false.
        val reportSession: ReportSession = ReportSessionImpl(context)
        if (reportSession.isEnabled()) {
            val launchedFromMessaging = requireActivity().intent.getBooleanExtra("launched from messaging",false)
            val report = AnalyticsHelper.createReport(
                context,
                "Identity-Monitored_Emails",
                "Identity-Enrolled_Home_Page",
                "dashboard",launchedFromMessaging
            )
            reportSession.send(report)
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "sendMonitoredEmailScreenEvent $report")
            }
        }
    }

    companion object {
        /**
         * The simple class name serves as the log tag and as the back stack entry name in
         * openBreachList.
         */
        val TAG: String = EmailListFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }
    }
}
