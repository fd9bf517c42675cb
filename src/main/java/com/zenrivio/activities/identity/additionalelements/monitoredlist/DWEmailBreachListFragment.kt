/*
 * Shows the breaches found for one monitored email address, passed in as an Asset, and lets the
 * user sort them, change the primary email or remove a non-primary email. Loading runs in two
 * stages: loadBreaches starts the breach view model and observes its service status, and only on
 * SUCCESS does it observe the breach list, which is then filtered by the asset's id. An
 * activity-scoped shared view model can swap in a new primary email asset, which rebuilds the
 * header and reloads. Removal goes through a confirmation dialog, and the delete result observed
 * in onViewCreated either pops the back stack or opens the breach error activity.
 */
package com.zenrivio.activities.identity.additionalelements.monitoredlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.additionalelements.assetlist.EmailBreachDetailsFragment
import com.zenrivio.activities.identity.additionalelements.breachlist.DWBaseBreachList
import com.zenrivio.activities.identity.dialogs.ChangePrimaryEmailDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.activities.identity.dialogs.PrimaryEmailChangedSharedViewModel
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.utils.CustomTypefaceSpan
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.FontLoader
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection

/**
 * The asset's email decides the layout: the primary email gets the sort and change-email controls,
 * and any other email gets the edit/remove options menu.
 */
class DWEmailBreachListFragment : DWBaseBreachList() {
    /**
     * Must arrive as a non-null Parcelable under "Key_Asset", or the !! in onAttach throws. It is
     * replaced whenever the primary email changes.
     */
    private lateinit var asset: Asset
    // Set when a breach load starts, cleared on pause so that onResume reloads
    private var isLoading = false
    private lateinit var primaryEmailViewModel: PrimaryEmailChangedSharedViewModel
    /**
     * Held as fields so that each reload registers the same observer instance. LiveData ignores a
     * repeat observe with the same observer and owner, so repeated loads do not stack up
     * callbacks.
     */
    private val statusObserver = Observer<DWMServiceStatus?> { onServiceStatusChanged(it) }
    private val breachesObserver = Observer<ArrayList<BreachInfo>?> { onBreachesLoaded(it) }

    override val headerText: String
        get() = buildEmailTitle()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        asset = arguments?.getParcelable<Asset>("Key_Asset")!!
    }

    /**
     * Returns a plain String built from the email alone. For the primary email the text is the
     * email, a space and the email_primary string, and any other email is returned unchanged. A
     * null asset.value throws at the !! below.
     */
    private fun buildEmailTitle(): String {
        val email = asset.value
        val spannableString = SpannableString(email)
        val typefaceName = getString(R.string.vsm_bold_font)
        spannableString.setSpan(CustomTypefaceSpan(typefaceName, FontLoader.getTypeface(context, typefaceName)), 0, email!!.length, 0)

        val sb = SpannableStringBuilder()
        return (if (email == IdentityStorage.getInstance(context).primaryEmail){
            sb.append(email).append(" ").append(getString(R.string.email_primary)).toString()
        } else{
            sb.append(email).toString()
        }) ?: ""
    }

    override val screenTitle: String
        get() = getString(R.string.monitored_email_address_title)

    /**
     * Injection comes before anything that uses injected members. The loadBreaches call here sets
     * isLoading, so the first onResume does not start a second load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)
        setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()
        setupChangeEmailButton()
        setupSortButton()
        loadBreaches()
        observeDeleteAsset()
        // Activity scope lets any fragment or dialog in the same activity reach this instance. It
        // must be assigned before observePrimaryEmailChange, because that call reads this lateinit
        // field.
        primaryEmailViewModel = ViewModelProvider(requireActivity()).get(PrimaryEmailChangedSharedViewModel::class.java)
        observePrimaryEmailChange()
    }

    private fun observePrimaryEmailChange() {
        // LiveData replays its latest value to a new observer, so a recreated view can receive an
        // already-changed primary email at once.
        primaryEmailViewModel.primaryEmailAsset.observe(viewLifecycleOwner) {
            onPrimaryEmailChanged(it)
        }
    }

    /**
     * The header is rebuilt here because headerText is only read by the base class. A reload
     * follows because the breaches shown depend on asset.id.
     */
    private fun onPrimaryEmailChanged(newAsset: Asset) {
        asset = newAsset
        binding.tvHeader.text = buildEmailTitle()
        loadBreaches()
    }

    /**
     * The menu is inflated only for non-primary emails, so the primary email never shows edit or
     * remove items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (asset.value != IdentityStorage.getInstance(context).primaryEmail) {
            inflater.inflate(R.menu.assets_options_menu, menu)
            // Update the edit item title
            menu.findItem(R.id.asset_edit).title = getString(R.string.edit_this_email)
            // Update the remove item title
            menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_email)
        }
    }

    /**
     * Only the remove item gets handling here. Every item, remove included, still goes to super,
     * which supplies the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.asset_remove) {
            confirmRemoveEmail()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        EmailBreachDetailsFragment.show(R.id.identityOverviewContainer, requireActivity().supportFragmentManager, breachInfo)
    }

    /**
     * Nothing changes for non-primary emails, so their sort and change controls keep whatever
     * visibility the layout gives them.
     */
    private fun setupChangeEmailButton() = with(binding) {
        if (asset.value == IdentityStorage.getInstance(context).primaryEmail) {
            sortButton.visibility = View.VISIBLE
            sortGroup.visibility = View.VISIBLE
            changeEmailButton.visibility = View.VISIBLE
            changeEmailButton.setOnClickListener {
                showChangePrimaryEmailDialog(it)
            }
        }
    }

    private fun showChangePrimaryEmailDialog(view: View) {
        val dialog = ChangePrimaryEmailDialog()
        dialog.show(childFragmentManager, dialog.TAG)
    }

    override fun onResume() {
        super.onResume()
        // False only after a pause, so coming back to the screen reloads the breaches, while the
        // first resume after onViewCreated does not.
        if (!isLoading) {
            loadBreaches()
        }
    }

    override fun onPause() {
        super.onPause()
        isLoading = false
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener { onSortButtonClicked(it) }
    }

    private fun onSortButtonClicked(view: View) {
        showSortMenu(view)
    }

    private fun showSortMenu(view: View) {
        PopupMenu(context, view).apply {
            menuInflater.inflate(R.menu.breach_sorting_menu, menu)
            setOnMenuItemClickListener { onSortMenuItemSelected(it) }
            show()
        }
    }

    /**
     * Each choice asks the view model again for the current asset's breaches in the requested
     * order. Returning true consumes the click, and unknown ids return false.
     */
    private fun onSortMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.mostRecent -> {
                updateAdapter(breachViewModel.getBreaches(asset.id))
                Logger.i(className, "showing breaches found recently")
                true
            }
            R.id.alphabetical -> {
                updateAdapter(breachViewModel.getBreachesAlphabetical(asset.id))
                Logger.i(className, "showing breaches found alphabetically")
                true
            }
            else -> false
        }
    }

    /**
     * The progress shown here is hidden only in onBreachesLoaded. The FAILURE path opens the error
     * activity without hiding it.
     */
    private fun loadBreaches() {
        isLoading = true
        val progressText = getString(R.string.please_wait)
        showProgress(progressText)
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, statusObserver)
    }

    private fun onServiceStatusChanged(status: DWMServiceStatus?) {
        // A null status or any status other than SUCCESS or FAILURE is ignored, and the observer
        // waits for the next change.
        when (status) {
            DWMServiceStatus.SUCCESS -> observeBreaches()
            DWMServiceStatus.FAILURE -> showBreachErrorScreen(IdentityStorage.getInstance(context).breachErrorCode)
            else -> {}
        }
    }

    private fun getNoBreachesMessage(): String {
        return getString(R.string.great_news_email_no_breaches_found)
    }

    private fun observeBreaches() {
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, breachesObserver)
    }

    /**
     * The incoming list is used only to test emptiness, and the rows shown come from the view
     * model filtered by asset.id. For example, three breaches that all belong to other assets give
     * a count of 0 and show the empty state.
     */
    private fun onBreachesLoaded(list: ArrayList<BreachInfo>?) {
        hideProgress()
        if (!list.isNullOrEmpty()) {
            if (breachViewModel.getBreachCount(asset.id) == 0) {
                showEmptyState(getNoBreachesMessage())
            } else {
                showBreaches(breachViewModel.getBreaches(asset.id), getNoBreachesMessage())
            }
        } else if (list.isNullOrEmpty()) { // no breaches
            showEmptyState(getNoBreachesMessage())
        }
    }

    private fun showBreachErrorScreen(error: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses an error activity already on top instead of stacking a second one.
        intent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("breach_error_code", error)
        Logger.i(logTag, "Error is breach history api, show error screen")
        startActivity(intent)
    }

    /**
     * Choosing yes deletes by asset.id even when asset.value is null. Only the tracking calls need
     * the email.
     */
    private fun confirmRemoveEmail() {
        val title = getString(R.string.are_you_sure)
        val message = String.format(getString(R.string.delete_email_desc), asset.value)
        val raiseButtonName = getString(R.string.yes_remove)
        val cancelButtonName = getString(R.string.no_cancel)

        IdentityTwoCTADialog.newInstance(ConfirmationDialogData(title, message, raiseButtonName, cancelButtonName),
                object : ConfirmationListener2 {
                    override fun onPrimaryButtonClick() {
                        // Tracking is sent before the delete call, so a start event is recorded
                        // even if deletion then fails.
                        asset.value?.let { dwAssetDelegate.trackRemoveStart(it, "email_remove_start", "settings", "email_breach_list_screen") }
                        assetViewModel.deleteAsset(asset.id)
                    }

                    override fun onSecondaryButtonClick() {
                        asset.value?.let { dwAssetDelegate.trackRemoveCancel(it, "email_remove_cancel", "settings", "email_breach_list_screen") }
                    }
                })
                .show(childFragmentManager, null)
    }

    /**
     * Registered once, in onViewCreated, against the view lifecycle. Success tracks the removal
     * and pops this screen off the activity back stack. Failure tracks the error and opens the
     * breach error screen with it. A null status value is reported as "disabled".
     */
    private fun observeDeleteAsset() {
        with(dwAssetDelegate) {
            observeDeleteResult(viewLifecycleOwner, { response ->
                asset.value?.let {
                    trackAssetRemoved(AssetType.EMAIL.value, "email_breach_list_screen", asset.id, asset.status.value ?: "disabled")
                    trackRemoveComplete(it, "email_remove_complete", "settings", "email_breach_list_screen")
                }
                requireActivity().supportFragmentManager.popBackStack()
            }, { error->
                asset.value?.let {
                    trackAssetRemoveFailed(AssetType.EMAIL.value, "email_breach_list_screen", error, asset.id, asset.status.value ?: "disabled")
                    trackRemoveFailed(it, "email_remove_complete", "email_breach_list_screen", "settings", error, "add_asset_error_screen")
                }
                showBreachErrorScreen(error)
            })
        }
    }

    companion object {
        private val className = DWEmailBreachListFragment::class.java.name
        /**
         * Same as the class name, and also used as the back-stack entry name in show.
         */
        val logTag: String
            get() = className

        /**
         * Replaces the container's fragment and adds the transaction to the back stack, so back
         * navigation, or popBackStack after a delete, returns to the previous screen.
         */
        fun show(containerId: Int, fm: FragmentManager, asset: Asset?) {
            val fragment = DWEmailBreachListFragment()
            val args = Bundle().also { args -> args.putParcelable("Key_Asset", asset) }
            fragment.arguments = args
            fm.beginTransaction().replace(containerId, fragment)
                    .addToBackStack(logTag).commit()
        }
    }
}
