/*
 * Shows the breach list for one monitored phone asset, which arrives in the fragment arguments,
 * and offers editing and removing that asset from the options menu. A load asks the breach view
 * model for breaches and then watches its service status. On success it subscribes to recent
 * breaches and narrows them to this asset's id. On failure it opens an error activity with the
 * stored error code. The popup sort menu re-queries the view model by recency or alphabetically,
 * and removal goes through a two-button dialog whose delete result either pops the back stack or
 * opens the same error screen.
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
import com.zenrivio.activities.identity.additionalelements.edit.DWEditPhoneFragment
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.quavevex.suite.R
import com.ixsarix.utils.QuaveVexIntents
import dagger.android.support.AndroidSupportInjection

class DWPhoneBreachListFragment : DWBaseBreachList(){

    /**
     * Set in onAttach from the "Key_Asset" argument; the !! there throws if the arguments or the
     * parcel are missing, so every later use can assume it exists.
     */
    private lateinit var asset: Asset
    /**
     * Set to true by each load and cleared in onPause, so onResume reloads only after the fragment
     * has been paused.
     */
    private var dataRequested = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before view creation, so the asset is ready before the header, the menu or
        // any load reads it.
        asset = arguments?.getParcelable("Key_Asset")!!
    }

    /**
     * Falls back to an empty header when the phone has no value.
     */
    override val headerText: String
        get() = asset.value ?: ""

    override val screenTitle: String
        get() = getString(R.string.monitored_phone_details)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)

        // The shared asset menu is reused, and its edit and remove items are retitled for phones.
        menu.findItem(R.id.asset_edit).title = getString(R.string.menu_edit_phone)
        menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_phone)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.asset_edit ->{
                DWEditPhoneFragment.launch(
                    requireActivity().supportFragmentManager,
                    asset.id
                )
            }
            R.id.asset_remove ->{
                showRemoveConfirmation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AndroidSupportInjection.inject(this)

        // Invalidating right after enabling the menu makes the activity call onCreateOptionsMenu
        // for this fragment.
        this.setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()
        headerText
        setupSortButton()
        startLoading()
        observeDeleteAsset()
    }

    override fun onResume() {
        super.onResume()

        // Example: on first display onViewCreated loads and sets the flag, so this resume skips a
        // second load. After a pause the flag is false, and returning reloads.
        if (!dataRequested) {
            startLoading()
        }
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        DWIndividualBreachDetailsFragment.showInContainer(R.id.identityOverviewContainer,requireActivity().supportFragmentManager,breachInfo)
    }

    override fun onPause() {
        super.onPause()
        dataRequested = false
    }

    private fun getNoBreachesMessage() = getString(R.string.great_news_phone_no_breaches_found)

    private fun startLoading() {
        dataRequested = true
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        // Clearing first keeps repeated loads from stacking observers on the same LiveData, which
        // would run onServiceStatusChanged several times for each change.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) { serviceStatus ->
            serviceStatus?.apply {
                onServiceStatusChanged(this)
            }
        }
    }

    private fun onServiceStatusChanged(serviceStatus: DWMServiceStatus) {
        // Any status other than SUCCESS or FAILURE does nothing and leaves the progress indicator
        // showing.
        when (serviceStatus) {
            DWMServiceStatus.SUCCESS -> {
                observeBreaches()
            }
            DWMServiceStatus.FAILURE -> {
                // The failure code is read from IdentityStorage, not from the status itself.
                val errCode = IdentityStorage.getInstance(context).breachErrorCode
                openBreachErrorScreen(errCode)
            }
            else -> Unit
        }
    }



    private fun observeBreaches(){
        // Cleared before observing, because every SUCCESS status reaches this method again.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches.observe(viewLifecycleOwner) { breaches ->
            onBreachesLoaded(breaches)
        }
    }


    // A non-empty result is narrowed to the breaches of this asset.
    private fun onBreachesLoaded(breaches: ArrayList<BreachInfo>) {
        // Example: with 3 breaches overall and none for this asset, getBreachCount returns 0 and
        // the empty state appears. An empty overall list goes straight to showBreaches. The
        // progress indicator is hidden in every branch.
        if(breaches.isNotEmpty()) {
            if (breachViewModel.getBreachCount(asset.id) == 0) {
                showEmptyState(getNoBreachesMessage())
            } else {
                showBreaches(breachViewModel.getBreaches(asset.id), getNoBreachesMessage())
            }
        } else {
            showBreaches(breaches, getNoBreachesMessage())
        }
        hideProgress()
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener { v ->
            showSortMenu(v)
        }
    }

    private fun showSortMenu(view: View) {
        // The popup is anchored to the sort button that was clicked.
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            onSortMenuItemClicked(item)
        }
        popupMenu.show()
    }

    /**
     * Returns true to consume the two sort items. Each one re-queries the view model by asset id
     * instead of reordering the list already shown.
     */
    private fun onSortMenuItemClicked(item: MenuItem): Boolean = when (item.itemId) {
        R.id.mostRecent -> {
            updateAdapter(breachViewModel.getBreaches(asset.id))
            Logger.debug(TAG, "showing breaches found recently")
            true
        }
        R.id.alphabetical -> {
            updateAdapter(breachViewModel.getBreachesAlphabetical(asset.id))
            Logger.debug(TAG, "showing breaches found alphabetically")
            true
        }
        else -> false
    }

    private fun showRemoveConfirmation() {
        // The body string has the phone value formatted into it.
        val dialogData = ConfirmationDialogData(getString(R.string.are_you_sure),
            String.format(getString(R.string.phone_remove_body), asset.value),
            getString(R.string.yes_remove),
            getString(R.string.no_cancel))
        val dialog = IdentityTwoCTADialog.newInstance(dialogData,
            object : ConfirmationListener2 {
                // Tracking runs only when the phone value is non-null, but deletion is requested
                // either way.
                override fun onPrimaryButtonClick() {
                    asset.value?.let {
                        dwAssetDelegate.trackRemoveStart(it,
                            "mms_phone_remove_start",
                                "settings",
                            "phone_breach_list_screen")
                    }
                    assetViewModel.deleteAsset(asset.id)
                }

                override fun onSecondaryButtonClick() {
                    asset.value?.let {
                        dwAssetDelegate.trackRemoveCancel(it,
                            "mms_phone_remove_cancel",
                            "settings",
                            "phone_breach_list_screen")
                    }
                }

            })
        // Showing the dialog through the child manager ties it to this fragment.
        dialog.show(childFragmentManager, null)
    }

    private fun observeDeleteAsset() {
        // Registered once per view, bound to the view lifecycle. On success it tracks the removal
        // and pops this screen off the back stack. On failure it tracks the error and opens the
        // error activity. A null asset status is reported as "disabled".
        dwAssetDelegate.observeDeleteResult(
            viewLifecycleOwner,
            onSuccess = {
                dwAssetDelegate.trackAssetRemoved(
                    AssetType.PHONE.value,
                    "phone_breach_list_screen",
                    asset.id,
                    asset.status.value ?: "disabled"
                )
                asset.value?.let {
                    dwAssetDelegate.trackRemoveComplete(it,
                        "mms_phone_remove_complete",
                            "settings",
                        "phone_breach_list_screen")
                }
                requireActivity().supportFragmentManager.popBackStack()
            },
            onFailure = { error ->
                dwAssetDelegate.trackAssetRemoveFailed(
                    AssetType.PHONE.value,
                    "phone_breach_list_screen",
                    error,
                    asset.id,
                    asset.status.value ?: "disabled"
                )
                dwAssetDelegate.trackRemoveFailed(error,
                    "mms_phone_remove_complete",
                    "phone_breach_list_screen",
                    "settings",
                    error,
                    "add_asset_error_screen")
                openBreachErrorScreen(error)
            }
        )
    }

    /**
     * Shared by breach-load failures and delete failures. SINGLE_TOP reuses the error activity if
     * it is already on top, and NO_ANIMATION suppresses the transition.
     */
    private fun openBreachErrorScreen(error: String) {
        val intent =
            QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        intent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", error)
        Logger.debug(TAG, "Error is breach history api, show error screen")
        startActivity(intent)
    }
    companion object {

        /**
         * The asset may be null here, but a null asset makes onAttach throw. The transaction is
         * added to the back stack under TAG, so popBackStack after deletion returns to the
         * previous screen.
         */
        fun show(containerId: Int, fragmentManager: FragmentManager, asset: Asset?) {
            val fragment = DWPhoneBreachListFragment()
            val bundle = Bundle()
            bundle.putParcelable("Key_Asset", asset)
            fragment.arguments = bundle
            fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(getTag())
                .commit()
        }

        fun getTag(): String {
            return TAG
        }

        /**
         * The fully qualified class name, used both as the log tag and as the back-stack entry
         * name.
         */
        private val TAG = DWPhoneBreachListFragment::class.java.name
    }

}
