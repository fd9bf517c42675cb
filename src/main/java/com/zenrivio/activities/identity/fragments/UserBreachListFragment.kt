/*
 * Shows the breach list for the email asset selected in the activity-scoped AssetSharedViewModel.
 * onViewCreated draws the bold email label and the edit button, attaches an empty adapter, shows
 * progress and starts observing breach history. Only a SUCCESS history status starts observing the
 * breach list that fills the adapter, while FAILURE opens an error activity. breachLoadRequested
 * and the stored LiveData references stop observers from piling up across pause and resume. Local
 * broadcasts, registered in onResume and unregistered in onPause, rebuild the screen after a
 * primary email change or leave it when the asset is removed.
 */
package com.zenrivio.activities.identity.fragments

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
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.activities.identity.adapters.BreachListAdapter2
import com.zenrivio.activities.identity.dialogs.ChangePrimaryEmailDialog
import com.zenrivio.activities.identity.dialogs.EditEmailDialog
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.data.Asset2
import com.zenrivio.identity.data.repository.BreachEmailRepository
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.utils.CustomTypefaceSpan
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * Serves as the click listener for the sorting view and as the adapter's item listener, so breach
 * taps come back through onBreachClicked.
 */
class UserBreachListFragment : BaseIdentityFragment(), View.OnClickListener,
    BreachListAdapter2.BreachItemListener {

    private lateinit var breachViewModel: BreachViewModel
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    private var adapter: BreachListAdapter2? = null
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    private var userAccount: Asset2? = null
    private lateinit var userListSharedViewModel: UserListSharedViewModel
    /**
     * Set in observeBreachHistory and cleared in onPause; onResume reloads only while it is false,
     * so the load started in onViewCreated is not repeated by the first onResume.
     */
    private var breachLoadRequested: Boolean = false
    /**
     * Holds the last history LiveData so a reload can remove its observers before observing a new
     * one; without this each reload would add another observer and run the callbacks repeatedly.
     */
    private var breachHistoryData: LiveData<*>? = null
    /**
     * Same role as breachHistoryData, for the breach list observed after a successful history
     * call.
     */
    private var breachListData: LiveData<*>? = null
    /**
     * Assigned at the end of onViewCreated; LiveData delivers only once the view lifecycle is
     * started, so the SUCCESS callback reading this runs after it is set.
     */
    private lateinit var triggerForAnalytics: String

    companion object {
        private val TAG = UserBreachListFragment::class.java.simpleName
        fun getTag(): String {
            return TAG
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.user_breach_details_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.setTitle(getString(R.string.email_details))
        breachViewModel = ViewModelProvider(requireActivity())
            .get(BreachViewModel::class.java)
        breachSharedViewModel = ViewModelProvider(requireActivity())
            .get(BreachSharedViewModel::class.java)
        userListSharedViewModel = ViewModelProvider(requireActivity())
            .get(UserListSharedViewModel::class.java)
        assetSharedViewModel = ViewModelProvider(requireActivity())
            .get(AssetSharedViewModel::class.java)
        // The selected asset is read once here; the non-null assertion below requires a selected
        // asset with an email when the view is created.
        userAccount = assetSharedViewModel.getSelectedCell().value
        val userLoginEmail = userAccount?.getEmail()
        val userEmailString = SpannableString(userLoginEmail)
        val boldFontName = getString(R.string.vsm_bold_font)
        val boldFont = FontLoader.getTypeface(context, boldFontName)
        val boldSpan = CustomTypefaceSpan(boldFontName, boldFont)
        // The bold span covers the whole email from index 0 to its length; any primary suffix
        // appended later stays in the regular font.
        userEmailString.setSpan(boldSpan, 0, userLoginEmail!!.length, 0)
        val b = SpannableStringBuilder()
        // Example: if the login email equals the stored primary email, the label reads the bold
        // email followed by the email_primary string, otherwise just the bold email.
        if (userLoginEmail == IdentityStorage.getInstance(context).primaryEmail) {
            requireView().findViewById<VZWTextView>(R.id.userEmailText)!!.text =
                b.append(userEmailString).append(getString(R.string.email_primary))
        } else {
            requireView().findViewById<VZWTextView>(R.id.userEmailText)!!.text = b.append(userEmailString)
        }
        requireView().findViewById<VZWTextView>(R.id.sorting)!!.setOnClickListener(this)
        // Starts empty; observeBreaches fills it once breach history succeeds.
        adapter = BreachListAdapter2(ArrayList(), this)
        val userLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.userBreachListRecyclerView)!!.layoutManager =
            userLayoutManager
        requireView().findViewById<RecyclerView>(R.id.userBreachListRecyclerView)!!.adapter = adapter
        // Progress is hidden either by the breach-list callback or by openBreachErrorScreen;
        // IN_PROGRESS and IDEAL leave it showing.
        showProgress(getString(R.string.loading_breach_list))
        observeBreachHistory()
        // Sets the button from the login email for now; updateEmailLabel runs this again with the
        // repository email on each breach-list emission.
        updateEditEmailButton(userLoginEmail)
        val triggerResolver = FlowTriggerResolver()
        triggerForAnalytics = triggerResolver.getTrigger(requireActivity())
        IdentityStorage.getInstance(context).setEmailListRefreshRequired(false)

    }

    /**
     * Marks a load as requested, replaces any previous history observer, and reacts to each status
     * from loadBreachHistory.
     */
    private fun observeBreachHistory() {
        breachLoadRequested = true
        breachHistoryData?.removeObservers(viewLifecycleOwner)
        val history = breachViewModel.loadBreachHistory(BreachHistoryTrigger.USER_ACTIVE_BREACH_LIST)
        breachHistoryData = history
        history
            .observe(viewLifecycleOwner,
                { dwmServiceStatus ->
                    when (dwmServiceStatus) {
                        // Records success for the asset, reports analytics with the flow trigger,
                        // then starts the breach-list observation that ends the loading state.
                        DWMServiceStatus.SUCCESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api successful, set time")
                            }
                            breachViewModel.saveBreachCheckResult(userAccount!!.getAssetId(), "success")
                            breachViewModel.trackBreachHistoryResult(triggerForAnalytics, "Identity-Email_Breaches_List")
                            observeBreaches(adapter!!)
                        }
                        // Records failure and opens the error activity with the error code kept in
                        // IdentityStorage; the breach list is not observed in this case.
                        DWMServiceStatus.FAILURE -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api failed show error screen for retry")
                            }
                            breachViewModel.saveBreachCheckResult(userAccount!!.getAssetId(), "failure")
                            val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                            openBreachErrorScreen(errorCode)

                        }
                        DWMServiceStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api in progress")
                            }
                        }

                        DWMServiceStatus.IDEAL -> {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "breach history api in progress")
                            }
                        }
                    }
                }
            )
    }

    /**
     * On each emission it pushes the list to the shared view model, hides progress and refreshes
     * the label. It shows the no-breaches message when the list is empty or when getBreachCount
     * for this asset returns 0. Example: five breaches that all belong to other assets give a
     * count of 0, so the adapter is cleared and the message shown.
     */
    private fun observeBreaches(adapter: BreachListAdapter2) {
        breachListData?.removeObservers(viewLifecycleOwner)
        val list = breachViewModel.getBreachList()
        breachListData = list
        list
            .observe(viewLifecycleOwner, { breaches ->
                userListSharedViewModel.updateBreaches(breaches)
                hideProgress()
                updateEmailLabel()
                if (!breaches.isEmpty()) {
                    if (breachViewModel.getBreachCount(userAccount!!.getAssetId()) == 0) {
                        adapter.clearBreaches()
                        requireView().findViewById<VZWTextView>(R.id.userListGreatNewNoBreachesFound)!!.visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.userListGreatNewNoBreachesFoundBoarder)!!.visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<VZWTextView>(R.id.userListGreatNewNoBreachesFound)!!.visibility =
                            View.GONE
                        requireView().findViewById<View>(R.id.userListGreatNewNoBreachesFoundBoarder)!!.visibility =
                            View.GONE
                        if (userAccount != null) {
                            adapter.setBreaches(breachViewModel.getBreaches(userAccount!!.getAssetId()))
                        } else {
                            adapter.setBreaches(breachViewModel.getBreaches(arguments?.getString(getString(R.string.user_asset_id))))
                        }
                    }
                } else if (breaches.isEmpty()) {
                    adapter.clearBreaches()
                    requireView().findViewById<VZWTextView>(R.id.userListGreatNewNoBreachesFound)!!.visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.userListGreatNewNoBreachesFoundBoarder)!!.visibility =
                        View.VISIBLE
                }
            })
    }


    /**
     * Re-reads the email stored for the asset through BreachEmailRepository, so the label and
     * button follow that value rather than the one captured in onViewCreated; with no context the
     * email is null.
     */
    private fun updateEmailLabel() {
        val email =
            if (context == null) null else BreachEmailRepository(context!!).getEmailForAsset(userAccount!!.getAssetId())
        updateEditEmailButton(email)
        val userEmailString = SpannableString(email)
        val boldFontName = getString(R.string.vsm_bold_font)
        // Bolding is applied only when an email was found.
        email?.let {
            val boldFont = FontLoader.getTypeface(context, boldFontName)
            val boldSpan = CustomTypefaceSpan(boldFontName, boldFont)
            userEmailString.setSpan(boldSpan, 0, email.length, 0)
        }
        val b = SpannableStringBuilder()
        if (email == IdentityStorage.getInstance(context).primaryEmail) {
            requireView().findViewById<VZWTextView>(R.id.userEmailText)!!.text =
                b.append(userEmailString).append(getString(R.string.email_primary))
        } else {
            requireView().findViewById<VZWTextView>(R.id.userEmailText)!!.text = b.append(userEmailString)
        }
    }

    /**
     * Chooses between two button modes by comparing the email with the stored primary email. Each
     * call replaces the click listener and label, so the most recent call decides which dialog the
     * button opens.
     */
    private fun updateEditEmailButton(email: String?) {
        val primaryEmail = IdentityStorage.getInstance(context).primaryEmail
        if (primaryEmail == email) {
            // Primary mode shows the primary description and offers ChangePrimaryEmailDialog.
            requireView().findViewById<VZWTextView>(R.id.primaryEmailDesc)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.editEmailButton)!!.text =
                getString(R.string.change_primary_email)
            requireView().findViewById<VZWTextView>(R.id.editEmailButton)!!
                .setOnClickListener {
                    ChangePrimaryEmailDialog().apply {
                        // Uses childFragmentManager so the dialog belongs to this fragment rather
                        // than the activity.
                        show(this@UserBreachListFragment.childFragmentManager, TAG)
                    }
                }

        } else {
            // Non-primary mode hides the description and offers EditEmailDialog.
            requireView().findViewById<VZWTextView>(R.id.primaryEmailDesc)!!.visibility = View.GONE
            requireView().findViewById<VZWTextView>(R.id.editEmailButton)!!.text =
                getString(R.string.edit_this_email)
            requireView().findViewById<VZWTextView>(R.id.editEmailButton)!!
                .setOnClickListener {
                    EditEmailDialog(true, "").apply {
                        show(this@UserBreachListFragment.childFragmentManager, logTag)
                    }
                }
        }
    }

    /**
     * Inflates breach_sorting_menu and replaces the adapter contents with this asset's breaches
     * ordered by date or by name. Handled items return true and others false so the menu can pass
     * them on. The safe calls skip sorting when there is no adapter or asset.
     */
    private fun showSortMenu(view: View) {
        val popup = PopupMenu(context, view)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.breach_sorting_menu, popup.menu)
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.mostRecent -> {
                    adapter?.setBreaches(breachViewModel.getBreachesByDate(userAccount?.getAssetId()))
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "showing breaches found recently")
                    }
                    true
                }
                R.id.alphabetical -> {
                    adapter?.setBreaches(breachViewModel.getBreachesByName(userAccount?.getAssetId()))
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "showing breaches found alphabetically")
                    }
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    override fun onResume() {
        super.onResume()
        // Receivers are registered before the deletion check, so they are active even when this
        // resume leads straight to popBackStack.
        registerReceivers()
        // A deletion flag set elsewhere wins over loading: it is cleared and the fragment pops
        // itself off the back stack instead of fetching breaches.
        if (IdentityStorage.getInstance(context).isAssetDeleted) {
            IdentityStorage.getInstance(context).setAssetDeleted(false)
            fragmentManager?.popBackStack()
        } else {
            if (!breachLoadRequested) {
                observeBreachHistory()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag makes the next onResume start a fresh history load.
        breachLoadRequested = false
        // Unregistering here pairs with registration in onResume, so broadcasts reach this
        // fragment only while it is resumed.
        unregisterReceivers()
    }

    override fun onDestroy() {
        // Before super.onDestroy, writes the user-list flow value into the hosting activity's
        // intent under the trigger-action key.
        activity?.intent?.putExtra(
            getString(R.string.user_list_fragment_trigger_action),
            getString(R.string.user_list_fragment_flow)
        )
        super.onDestroy()
    }

    override fun onBreachClicked(dwsBreach: DWSBreach) {
        // Stores the breach in the activity-scoped BreachSharedViewModel before the details
        // fragment replaces this one.
        breachSharedViewModel.selectBreach(dwsBreach)
        showBreachDetails(dwsBreach)
    }

    private fun showBreachDetails(dwsBreach: DWSBreach) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "account breach clicked, show details $dwsBreach")
        }
        // Replaces the identityOverviewContainer content with the details fragment through the
        // activity's fragment manager; the back-stack entry uses EmailListFragment's tag, and back
        // navigation returns here.
        activity?.apply {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.identityOverviewContainer,
                    IndividualBreachDetailsFragment(),
                    IndividualBreachDetailsFragment().logTag
                )
                .addToBackStack(EmailListFragment.getTag())
                .commit()
        }
    }


    override fun onClick(v: View?) {
        // Only the sorting view is registered with this listener, so other ids do nothing.
        when (v?.id) {
            R.id.sorting -> showSortMenu(v!!)
        }
    }

    private val primaryEmailReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores broadcasts that arrive once the fragment is no longer attached to an
            // activity.
            if (activity == null || !isAdded) {
                return
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(
                    TAG,
                    "onReceive of local broadcast to refresh UI after primary email change"
                )
            }
            // Rebuilds the view so the label and button pick up the new primary email.
            refreshFragment()
        }
    }

    /**
     * Detaching and reattaching the same fragment destroys and recreates its view, which runs
     * onViewCreated again and starts a new history load.
     */
    fun refreshFragment() {
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }

    private fun registerReceivers() {
        // Uses the application context's LocalBroadcastManager; with no activity, nothing is
        // registered.
        val broadcastManager = (activity?.applicationContext)?.let {
            LocalBroadcastManager.getInstance(
                it
            )
        }
        broadcastManager?.registerReceiver(
            primaryEmailReceiver,
            IntentFilter("CHANGED_PRIMARY_EMAIL")
        )
        broadcastManager?.registerReceiver(
            deleteReceiver,
            IntentFilter("REMOVED_ASSET_FROM_VAULT")
        )
    }

    private fun unregisterReceivers() {
        // Gets the manager the same way as registerReceivers, so each receiver is removed from the
        // manager it was registered with.
        val broadcastManager = (activity?.applicationContext)?.let {
            LocalBroadcastManager.getInstance(
                it
            )
        }
        broadcastManager?.unregisterReceiver(primaryEmailReceiver)
        broadcastManager?.unregisterReceiver(deleteReceiver)
    }

    /**
     * Declared after the register methods, but property initializers run at construction, so it
     * exists before the first onResume registers it.
     */
    private val deleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity == null || !isAdded) {
                return
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(
                    TAG,
                    "onReceive of delete local broadcast go back"
                )
            }
            // Removal of an asset sends the user back, the same way a back press would.
            activity?.onBackPressed()
        }
    }

    private fun openBreachErrorScreen(errorCode: String) {
        val intentObj = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking
        // another, and NO_ANIMATION skips the transition.
        intentObj.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intentObj.putExtra("breach_error_code", errorCode)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Error is breach history api, show error screen")
        }
        startActivity(intentObj)
        // Progress is hidden after starting the error activity, since the breach-list callback
        // that normally hides it never runs on failure.
        hideProgress()
    }


}
