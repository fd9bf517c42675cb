/*
 * Shows the breaches found for one monitored SSN asset, which arrives through the fragment
 * arguments, on top of a shared base breach list that supplies the view models, binding and
 * display helpers. Loading starts a breach fetch and watches the service status, and it subscribes
 * to the recent breaches only on success, filtering them down to this asset's value. A failed load
 * or a failed removal opens a separate error activity with an error code. The options menu edits
 * or removes the asset, and a popup menu re-sorts the visible list by recency or alphabetically.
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
import androidx.lifecycle.Observer
import com.zenrivio.activities.identity.additionalelements.assetlist.DWIndividualBreachDetailsFragment
import com.zenrivio.activities.identity.additionalelements.breachlist.DWBaseBreachList
import com.zenrivio.activities.identity.additionalelements.edit.DWEditSSNFragment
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

class DWSSNBreachListFragment : DWBaseBreachList() {
    companion object {
        private val TAG = DWSSNBreachListFragment::class.java.name

        fun getTag(): String {
            return TAG
        }

        /**
         * Replaces whatever the container holds and adds the transaction to the back stack under
         * this class's tag, so Back returns to the previous screen. The asset goes in under
         * "Key_Asset", the key that onAttach reads.
         */
        fun show(containerId: Int, fragmentManager: FragmentManager, assetItem: Asset) {
            val fragmentObj = DWSSNBreachListFragment()
            val args = Bundle()
            args.putParcelable("Key_Asset", assetItem)
            fragmentObj.arguments = args
            fragmentManager.beginTransaction()
                .replace(containerId, fragmentObj)
                .addToBackStack(getTag())
                .commit()
        }
    }

    /**
     * Set by loadData and cleared on pause. This keeps onResume from loading a second time right
     * after onViewCreated, while still reloading when the screen comes back from another one.
     */
    private var isLoading = false
    private lateinit var asset: Asset

    override fun onResume() {
        super.onResume()
        // Trace: on first display onViewCreated loads and sets the flag, so this resume skips.
        // After the user opens another screen and returns, onPause has cleared the flag, so the
        // data loads again here.
        if (!isLoading)
            loadData()
    }

    override fun onPause() {
        super.onPause()
        isLoading = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The asset is required, and the non-null assertion throws if the fragment was created
        // without the argument that show adds.
        asset = arguments?.getParcelable("Key_Asset")!!
    }

    override val headerText: String
        // A null key becomes an empty string.
        get() = asset.key ?: ""

    override val screenTitle: String
        get() = getString(R.string.monitored_ssn_details)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)
        setHasOptionsMenu(true)
        // Forces the activity to rebuild its menu so this fragment's items appear.
        requireActivity().invalidateOptionsMenu()
        loadData()
        setupSortButton()
        observeDeleteEvents()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)
        // The shared assets menu resource is retitled here with SSN-specific labels.
        menu.findItem(R.id.asset_edit).title = getString(R.string.menu_edit_ssn)
        menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_ssn)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.asset_edit -> DWEditSSNFragment.launch(
                requireActivity().supportFragmentManager,
                asset.id
            )
            R.id.asset_remove -> confirmRemove()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBreachClicked(breach: BreachInfo) {
        DWIndividualBreachDetailsFragment.showInContainer(
            R.id.identityOverviewContainer, requireActivity().supportFragmentManager, breach
        )
    }

    private fun loadData() {
        isLoading = true
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        // Existing observers are dropped before a new one is added, so repeated loads don't stack
        // observers that would each call observeBreaches again.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, Observer {
            when (it) {
                DWMServiceStatus.SUCCESS -> observeBreaches()
                DWMServiceStatus.FAILURE -> {
                    // The error code comes from identity storage, not from the status value
                    // itself.
                    val errorCode: String = IdentityStorage.getInstance(context).breachErrorCode
                    showErrorScreen(errorCode)
                }
                else -> {
                    // No implementation required
                }
            }
        })
    }

    private fun getNoBreachesMessage() = getString(R.string.great_news_ssn_no_breaches_found)

    private fun observeBreaches() {
        // Clears earlier observers for the same reason as in loadData, since every SUCCESS status
        // calls this again.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, Observer { breachesList ->
            if (!breachesList.isNullOrEmpty()) {
                if (breachViewModel.getBreachCount(asset.value) == 0) {
                    showEmptyState(getNoBreachesMessage())
                } else {
                    showBreaches(breachViewModel.getBreaches(asset.value), getNoBreachesMessage())
                }
            } else {
                showBreaches(breachesList, getNoBreachesMessage())
            }
            hideProgress()
        })
    }

    private fun showErrorScreen(errorCode: String) {
        val breachHistoryErrorreceiver =
            QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses an error screen that is already on top instead of stacking another
        // one, and the switch is shown without animation.
        breachHistoryErrorreceiver.flags =
            (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        breachHistoryErrorreceiver.putExtra("breach_error_code", errorCode)
        Logger.log(DWPassportBreachListFragment.getTag(), "Error is breach history api, show error screen")
        startActivity(breachHistoryErrorreceiver)
    }

    private fun confirmRemove() {
        IdentityTwoCTADialog.newInstance(
            ConfirmationDialogData(
                getString(R.string.are_you_sure),
                getString(R.string.ssn_menu_remove_body),
                getString(R.string.yes_remove),
                getString(R.string.no_cancel)
            ),
            object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    // This only requests the deletion. The outcome arrives through
                    // observeDeleteEvents.
                    assetViewModel.deleteAsset(asset.id)
                }

                override fun onSecondaryButtonClick() {
                    // The user stays on this screen.
                }
            }
        ).show(childFragmentManager, null)
    }

    private fun observeDeleteEvents() {
        // On success the removal is tracked, with the status falling back to "disabled" when it
        // has no value, and this fragment is popped off the back stack. On failure the callback
        // receives an error code, tracks it and opens the error screen with it.
        dwAssetDelegate.observeDeleteResult(viewLifecycleOwner, {
            dwAssetDelegate.trackAssetRemoved(
                AssetType.SSN.value, "ssn_breach_list_screen", asset.value,
                asset.status.value ?: "disabled"
            )
            requireActivity().supportFragmentManager.popBackStack()
        }, {
            dwAssetDelegate.trackAssetRemoveFailed(
                AssetType.SSN.value, "ssn_breach_list_screen", it,
                asset.value,
                asset.status.value ?: "disabled"
            )
            showErrorScreen(it)
        })
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener {
            showSortMenu(it)
        }
    }

    private fun showSortMenu(anchor: View) {
        val popupMenu = PopupMenu(context, anchor)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)
        // Each choice re-reads this asset's breaches from the view model in the chosen order and
        // replaces the adapter contents. It returns true to consume the click, and false for any
        // other item.
        popupMenu.setOnMenuItemClickListener { item ->
            val list: List<BreachInfo>?
            return@setOnMenuItemClickListener when (item.itemId) {
                R.id.mostRecent -> {
                    list = breachViewModel.getBreaches(asset.value)
                    updateAdapter(list)
                    Logger.log(TAG, "showing breaches found recently")
                    true
                }
                R.id.alphabetical -> {
                    list = breachViewModel.getBreachesAlphabetical(asset.value)
                    updateAdapter(list)
                    Logger.log(TAG, "showing breaches found alphabetically")
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

}
