/*
 * Shows the breach list for one monitored driver's license asset, building on the shared
 * breach-list base. show() puts the asset into the fragment's arguments and swaps the fragment
 * into a container on the back stack, and onAttach reads the asset back. onViewCreated then sets
 * up the options menu and sort button, starts loading breaches and begins watching the delete
 * result. Breach loading waits for the view model's service status: success starts observing
 * recent breaches, and failure opens an error activity with a stored error code. Removing the
 * asset goes through a confirmation dialog; the delete result either pops this screen or opens the
 * same error activity.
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

class DWDriversLicenseBreachListFragment() : DWBaseBreachList() {

    private lateinit var asset: Asset

    companion object {
        private val TAG = DWDriversLicenseBreachListFragment::class.java.name


        fun getTag(): String {
            return TAG
        }

        /**
         * The asset is stored under "Key_Asset" and must be non-null, because onAttach reads it
         * back with a non-null assertion. Adding to the back stack lets Back return to the
         * previous screen.
         */
        fun show(identityOverViewContainerId: Int, fragmentManager: FragmentManager, asset: Asset?) {
            val breachListFragment = DWDriversLicenseBreachListFragment()
            val bundle = Bundle().apply {
                putParcelable("Key_Asset", asset)
            }
            breachListFragment.arguments = bundle
            fragmentManager
                .beginTransaction()
                .replace(identityOverViewContainerId, breachListFragment)
                .addToBackStack(getTag())
                .commit()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reading the asset here means it is set before the view, menu and header are built, since
        // all of them use it. A missing argument throws at attach time.
        asset = arguments?.getParcelable("Key_Asset")!!
    }

    /**
     * Falls back to an empty string when the asset has no value.
     */
    override val headerText: String
        get() = asset.value ?: ""

    override val screenTitle: String
        get() = getString(R.string.dl_monitored_drivers_license_details)

    /**
     * Reuses the shared asset options menu and only retitles its edit and remove items for a
     * driver's license.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)
        val editMenuItem: MenuItem = menu.findItem(R.id.asset_edit)
        editMenuItem.title = getString(R.string.menu_edit_dl)
        val removeMenuItem: MenuItem = menu.findItem(R.id.asset_remove)
        removeMenuItem.title = getString(R.string.menu_remove_dl)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)
        setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()
        headerText
        setupSortButton()
        loadBreaches()
        observeDeleteAssetLiveData()
    }

    /**
     * Only the remove item is handled here. Every item, including remove, still goes on to the
     * base class, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.asset_remove) {
            showRemoveConfirmation()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        DWIndividualBreachDetailsFragment.showInContainer(R.id.identityOverviewContainer,
            requireActivity().supportFragmentManager, breachInfo)
    }

    private fun getNoBreachesMessage(): String {
        return getString(R.string.great_news_dl_no_breaches_found)
    }

    private fun loadBreaches() {
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        // Only SUCCESS and FAILURE act. Any other status leaves the progress indicator showing,
        // because only the breaches observer hides it.
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) { serviceStatus ->
            when (serviceStatus) {
                DWMServiceStatus.SUCCESS -> {
                    observeBreaches()
                }
                DWMServiceStatus.FAILURE -> {
                    // The error code comes from IdentityStorage, not from the view model.
                    val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                    startBreachErrorActivity(errorCode)
                }
                else -> {}
            }
        }
    }

    private fun observeBreaches() {
        breachViewModel.recentBreaches.observe(viewLifecycleOwner) { breaches ->
            if (breaches.isNullOrEmpty()) {
                showBreaches(breaches, getNoBreachesMessage())
            } else {
                if (breachViewModel.getBreachCount(asset.value) == 0) {
                    showEmptyState(getNoBreachesMessage())
                } else {
                    showBreaches(
                        breachViewModel.getBreaches(asset.value),
                        getNoBreachesMessage()
                    )
                }
            }
            // Runs after every branch, so progress clears on each emission.
            hideProgress()
        }
    }

    private fun startBreachErrorActivity(againError: String) {
        val breachErrorIntent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(
            activity
        )
        // If the error activity is already on top, SINGLE_TOP delivers the intent to it instead of
        // stacking another copy.
        breachErrorIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        breachErrorIntent.putExtra(
            "breach_error_code",
            againError
        )
        Logger.d(DWPassportBreachListFragment.getTag(), "Error is breach history api, show error screen")
        startActivity(breachErrorIntent)
    }

    private fun showRemoveConfirmation() {
        val confirmationData = ConfirmationDialogData(getString(R.string.are_you_sure), getString(R.string.dl_menu_remove_body),
                getString(R.string.yes_remove), getString(R.string.no_cancel))
        IdentityTwoCTADialog.newInstance(confirmationData, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // Confirming only requests the deletion. The outcome arrives through
                // observeDeleteAssetLiveData.
                assetViewModel.deleteAsset(asset.id)
            }

            override fun onSecondaryButtonClick() {
                // Cancelling only dismisses the dialog and keeps this screen.
                childFragmentManager.fragments.filterIsInstance<IdentityTwoCTADialog>().forEach { it.dismiss() }
            }
        }).show(childFragmentManager, null)
    }

    private fun observeDeleteAssetLiveData() {
        // On success, the removal is tracked and this screen is popped, because it shows an asset
        // that no longer exists. On failure, the error is tracked and passed to the error activity
        // as its error code. A null status is reported as "disabled".
        dwAssetDelegate.observeDeleteResult(viewLifecycleOwner, {
            dwAssetDelegate.trackAssetRemoved(
                AssetType.DRIVER_LICENSE.value,
                "drivers_license_breach_list_screen",
                asset.id,
                asset.status.value ?: "disabled"
            )
            requireActivity().supportFragmentManager.popBackStack()
        }, { error ->
            dwAssetDelegate.trackAssetRemoveFailed(
                AssetType.DRIVER_LICENSE.value,
                "drivers_license_breach_list_screen",
                error,
                asset.id,
                asset.status.value ?: "disabled"
            )
            startBreachErrorActivity(error)
        })
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener {
            showSortMenu(it)
        }
    }

    private fun showSortMenu(anchorView: View) {
        val popupMenu = PopupMenu(context, anchorView)

        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)

        // Each option fetches this asset's breaches again in a different order and replaces the
        // adapter contents. Returning true marks the click handled, and unknown ids return false.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.mostRecent -> {
                    updateAdapter(breachViewModel.getBreaches(asset.value))
                    Logger.d(TAG, "showing breaches found recently")
                    true
                }
                R.id.alphabetical -> {
                    updateAdapter(breachViewModel.getBreachesAlphabetical(asset.value))
                    Logger.d(TAG, "showing breaches found alphabetically")
                    true
                }
                else -> false
            }
        }

        popupMenu.show()
    }
}
