/*
 * Shows the breach history of one monitored bank account and lets the user sort those breaches or
 * remove the account. The asset arrives as a parcelable argument set by showInContainer and is
 * read in onAttach, so every later step can use its id. onViewCreated enables the options menu,
 * wires the sort button and starts loading. A SUCCESS service status then subscribes to the breach
 * list, while FAILURE opens a separate error activity. Removal goes from a confirmation dialog to
 * the asset view model, and the delete-result observer either tracks success and leaves the screen
 * or tracks failure and opens the error screen.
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

class DWBankAccountBreachListFragment : DWBaseBreachList() {

    private lateinit var asset: Asset

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The !! makes a missing or null "Key_Asset" argument throw here, so the fragment has to
        // be created through showInContainer with a non-null asset.
        asset = arguments?.getParcelable("Key_Asset")!!
    }

    override val headerText: String
        get() = asset.value ?: ""

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)
        // The shared assets menu is reused, and only its titles are swapped for bank-account
        // wording.
        menu.findItem(R.id.asset_edit).title = getString(R.string.menu_edit_bank_account)
        menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_bank_account)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only removal is handled here; every item, removal included, still goes on to the
        // superclass, whose result is returned.
        if (item.itemId == R.id.asset_remove) {
            showRemoveConfirmation()
        }

        return super.onOptionsItemSelected(item)
    }

    override val screenTitle: String
        get() = getString(R.string.bank_account_monitored_details)

    private fun getNoBreachesMessage() = getString(R.string.great_news_ba_no_breaches_found)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AndroidSupportInjection.inject(this)

        setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()

        headerText

        setupSortButton()

        observeServiceStatus()

        observeDeleteEvents()
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        DWIndividualBreachDetailsFragment.showInContainer(R.id.identityOverviewContainer, requireActivity().supportFragmentManager, breachInfo)
    }

    private fun observeServiceStatus() {
        // The progress indicator is hidden only in the breach list observer, so it stays up until
        // breaches are delivered.
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, { status ->
            when (status) {
                DWMServiceStatus.SUCCESS -> {
                    // The breach list is observed only once the service has reported success.
                    observeBreachList()
                }

                DWMServiceStatus.FAILURE -> {
                    val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                    launchBreachErrorScreen(errorCode)
                }

                else -> {
                }
            }
        })
    }

    private fun observeBreachList() {
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, { breaches ->
            if (!breaches.isNullOrEmpty()) {
                when (breachViewModel.getBreachCount(asset.id)) {
                    0 -> {
                        showEmptyState(getNoBreachesMessage())
                    }

                    else -> {
                        showBreaches(breachViewModel.getBreaches(asset.id), getNoBreachesMessage())
                    }
                }
            } else {
                showBreaches(breaches, getNoBreachesMessage())
            }
            // Runs after every emission, whichever branch above was taken.
            hideProgress()
        })
    }

    private fun launchBreachErrorScreen(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking another
        // copy, and NO_ANIMATION skips the transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        Logger.log(DWPassportBreachListFragment.getTag(), "Error is breach history api, show error screen")
        startActivity(intent)
    }

    private fun showRemoveConfirmation() {
        val data = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            getString(R.string.bank_account_remove_body),
            getString(R.string.yes_remove),
            getString(R.string.no_cancel)
        )

        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // The outcome of the deletion is not handled here; it arrives through the
                // callbacks registered in observeDeleteEvents.
                assetViewModel.deleteAsset(asset.id)
            }

            // Cancelling only closes the dialog; the user stays on this screen.
            override fun onSecondaryButtonClick() {
            }
        }).show(childFragmentManager, null)
    }

    private fun observeDeleteEvents() {
        // The first callback runs on a successful delete and the second on a failed one. The
        // failure value is both sent to tracking and passed on as the error screen's code. A
        // status without a value is reported as "disabled".
        dwAssetDelegate.observeDeleteResult(viewLifecycleOwner, {
            dwAssetDelegate.trackAssetRemoved(AssetType.BANK_ACCOUNT.value, "bank_account_breach_list_screen", asset.id, asset.status.value ?: "disabled")
            // Because showInContainer adds this fragment to the back stack, popping returns to the
            // screen that opened it.
            requireActivity().supportFragmentManager.popBackStack()
        }, { id ->
            dwAssetDelegate.trackAssetRemoveFailed(AssetType.BANK_ACCOUNT.value, "bank_account_breach_list_screen", id, asset.id, asset.status.value ?: "disabled")
            launchBreachErrorScreen(id)
        })
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener {
            showSortMenu(it)
        }
    }

    private fun showSortMenu(view: View) {
        // Each sort option asks the view model again for this asset's breaches instead of
        // reordering what is on screen. "Most recent" uses getBreaches, the same list used for the
        // first display. Returning true marks the click as consumed, and unknown items return
        // false.
        val popupMenu = PopupMenu(context, view)
        popupMenu.menuInflater.inflate(R.menu.breach_sorting_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.mostRecent -> {
                    updateAdapter(breachViewModel.getBreaches(asset.id))
                    Logger.log(TAG, "showing breaches found recently")
                    return@setOnMenuItemClickListener true
                }

                R.id.alphabetical -> {
                    updateAdapter(breachViewModel.getBreachesAlphabetical(asset.id))
                    Logger.log(TAG, "showing breaches found alphabetically")
                    return@setOnMenuItemClickListener true
                }

                else -> {
                    return@setOnMenuItemClickListener false
                }
            }
        }
        popupMenu.show()
    }

    companion object {
        /**
         * The fully qualified class name serves both as the log tag and as the back-stack entry
         * name.
         */
        private val TAG = DWBankAccountBreachListFragment::class.java.name

        fun getTag(): String {
            return TAG
        }

        fun showInContainer(containerId: Int, fm: FragmentManager, asset: Asset?) {
            val fragment = DWBankAccountBreachListFragment()
            val args = Bundle()
            args.putParcelable("Key_Asset", asset)
            fragment.arguments = args
            // replace removes whatever fragment is in the container, and addToBackStack lets Back
            // or popBackStack bring it back.
            fm.beginTransaction().replace(containerId, fragment).addToBackStack(getTag()).commit()
        }
    }

}
