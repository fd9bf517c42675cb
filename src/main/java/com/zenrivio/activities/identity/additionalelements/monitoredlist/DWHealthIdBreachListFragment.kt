/*
 * Shows the breach history of the single health-ID asset passed in the fragment arguments, reusing
 * the list, progress and empty-state UI of DWBaseBreachList. Loading runs in two stages:
 * breachViewModel.loadBreaches is started and serviceStatus is observed, and only on SUCCESS does
 * the fragment begin observing recentBreaches, while FAILURE opens an error activity. The loading
 * flag is set when a load starts and cleared in onPause, so onResume skips the load that
 * onViewCreated has just started. The options menu edits or removes the asset, and a popup menu
 * re-sorts the list.
 */
package com.zenrivio.activities.identity.additionalelements.monitoredlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.FragmentManager
import com.zenrivio.activities.identity.additionalelements.assetlist.DWIndividualBreachDetailsFragment
import com.zenrivio.activities.identity.additionalelements.breachlist.DWBaseBreachList
import com.zenrivio.activities.identity.additionalelements.edit.DWEditHealthIdFragment
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection

class DWHealthIdBreachListFragment : DWBaseBreachList() {
    private var loading: Boolean = false

    private lateinit var asset: Asset

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Reads the asset stored by launch; a missing or null argument makes the !! throw here, so
        // every later use of asset can assume it is set.
        asset = arguments?.getParcelable("Key_Asset")!!
    }

    companion object {
        val TAG: String = DWHealthIdBreachListFragment::class.java.name

        /**
         * Adding the transaction to the back stack under TAG is what lets popBackStack in
         * observeDeleteAsset return to the previous screen after a removal.
         */
        fun launch(containerId: Int, fm: FragmentManager, asset: Asset?) {
            val fragment = DWHealthIdBreachListFragment()
            val args = Bundle()
            args.putParcelable("Key_Asset", asset)
            fragment.arguments = args

            fm.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(TAG)
                .commit()
        }
    }

    override val headerText: String
        get() = asset.value ?: ""

    override val screenTitle: String
        get() = getString(R.string.monitored_health_ids_title)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)
        setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()
        loadData()
        setupSortButton()
        observeDeleteAsset()
    }

    override fun onResume() {
        super.onResume()
        // On the first show, onViewCreated has already called loadData and set loading to true, so
        // this skips a second load; after onPause clears the flag, a later resume reloads.
        if(!loading){
            loadData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)
        menu.findItem(R.id.asset_edit).title = getString(R.string.menu_edit_health_id)
        menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_health_id)
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        when (item.itemId) {
            R.id.asset_edit -> {
                val fragmentManager = requireActivity().supportFragmentManager
                DWEditHealthIdFragment.show(fragmentManager, asset.id)
            }
            R.id.asset_remove -> showRemoveConfirmation()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        DWIndividualBreachDetailsFragment.showInContainer(R.id.identityOverviewContainer,
            requireActivity().supportFragmentManager, breachInfo)
    }

    override fun onPause() {
        super.onPause()
        loading = false
    }

    private fun loadData() {
        loading = true
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        // Removing earlier observers first keeps repeated loadData calls from stacking several
        // observers on the same viewLifecycleOwner, each of which would react to the next status.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) { status: DWMServiceStatus? ->
            when (status) {
                DWMServiceStatus.SUCCESS -> observeBreaches()
                DWMServiceStatus.FAILURE -> {
                    val errorCode =
                        IdentityStorage.getInstance(context).breachErrorCode
                    showErrorScreen(errorCode)
                }
                else -> {}
            }
        }
    }

    private fun getNoBreachesMessage() = getString(R.string.great_news_health_id_no_breaches_found)

    private fun observeBreaches() {
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches.observe(viewLifecycleOwner) { breaches ->
            when {
                breaches.isNullOrEmpty() -> showBreaches(breaches, getNoBreachesMessage())
                breachViewModel.getBreachCount(asset.id) == 0 -> showEmptyState(getNoBreachesMessage())
                else -> showBreaches(breachViewModel.getBreaches(asset.id), getNoBreachesMessage())
            }

            // Hides the progress shown by loadData once breaches are emitted.
            hideProgress()
        }
    }

    private fun showErrorScreen(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY
            .getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top, so repeated failures do
        // not stack copies of it.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        Logger.log(TAG, "Error is breach history api, show error screen")
        startActivity(intent)
    }

    private fun showRemoveConfirmation() {
        val confirmationDialogData = ConfirmationDialogData(
            getString(R.string.are_you_sure),
                getString(R.string.healthid_menu_remove_body),
                getString(R.string.yes_remove),
                getString(R.string.no_cancel))
        IdentityTwoCTADialog.newInstance(confirmationDialogData, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // Only requests the deletion; this screen is left, or the error screen opened,
                // when observeDeleteAsset receives the result.
                assetViewModel.deleteAsset(asset.id)
            }

            override fun onSecondaryButtonClick() {
                // Cancelling only closes the dialog; the user stays on this screen.
            }

        }).show(childFragmentManager, null)
    }

    private fun observeDeleteAsset() {
        // On success, the removal is tracked with the asset's status, or "disabled" when it has
        // none, and this screen is popped. On failure, the error string is tracked and passed to
        // showErrorScreen. The lambda parameter named asset is not used; this.asset refers to the
        // field.
        dwAssetDelegate.observeDeleteResult(viewLifecycleOwner, { asset ->
            dwAssetDelegate.trackAssetRemoved(AssetType.HEALTH_ID.value,
                    "health_id_breach_list_screen",
                    this.asset.id, this.asset.status.value ?: "disabled")
            requireActivity().supportFragmentManager.popBackStack()
        }) { it ->
            dwAssetDelegate.trackAssetRemoveFailed(AssetType.HEALTH_ID.value,
                    "health_id_breach_list_screen", it, this.asset.id, this.asset.status.value ?: "disabled")
            showErrorScreen(it)
        }
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener(this::onSortClick)
    }

    private fun onSortClick(view: View) {
        showSortMenu(view)
    }

    private fun showSortMenu(view: View) {
        PopupMenu(context, view).apply {
            menuInflater.inflate(R.menu.breach_sorting_menu, menu)
        }.also {
            it.setOnMenuItemClickListener(this::onSortItemSelected)
        }.show()
    }

    /**
     * Returning true marks the popup item as handled. Most recent uses getBreaches, the same
     * ordering as the initial display, so choosing it restores the original order after an
     * alphabetical sort.
     */
    private fun onSortItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mostRecent -> {
                updateAdapter(breachViewModel.getBreaches(asset.id))
                Logger.log(TAG, "showing breaches found recently")
                return true
            }
            R.id.alphabetical -> {
                updateAdapter(breachViewModel.getBreachesAlphabetical(asset.id))
                Logger.log(TAG, "showing breaches found alphabetically")
                return true
            }
        }
        return false
    }
}
