/*
 * Shows the breaches found for one credit-card asset, lets the user re-sort them and lets them
 * remove the card. showInContainer stores the asset in the arguments under "Key_Asset", and
 * onAttach reads it back before any view code runs. onViewCreated wires the sort button, starts
 * loading and subscribes to delete results. A SUCCESS service status starts observation of the
 * recent breaches, which are then shown by this asset's id. Confirming removal calls deleteAsset,
 * and the delegate's callbacks either pop this screen or open the error screen.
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

class DWCreditCardBreachList : DWBaseBreachList() {

    private lateinit var asset: Asset

    companion object {
        private val TAG = DWCreditCardBreachList::class.java.name

        fun getTag(): String {
            return TAG
        }

        fun showInContainer(
                containerId: Int,
                fragmentManager: FragmentManager,
                asset: Asset?
        ) {
            val dwCreditCardBreachList = DWCreditCardBreachList()
            val bundle = Bundle()
            bundle.putParcelable("Key_Asset", asset)
            dwCreditCardBreachList.arguments = bundle
            fragmentManager
                    .beginTransaction()
                    .replace(containerId, dwCreditCardBreachList)
                    .addToBackStack(getTag())
                    .commit()
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If showInContainer was given a null asset, the !! throws here when the fragment
        // attaches.
        asset = arguments?.getParcelable<Asset>("Key_Asset")!!
    }

    override val headerText: String
        get() = asset.name ?: ""

    override val screenTitle: String
        get() = getString(R.string.monitored_credit_cards_details)

    private fun getNoBreachesMessage() = getString(R.string.great_news_credit_card_no_breaches_found)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AndroidSupportInjection.inject(this)

        // Turns on this fragment's options menu and invalidates the activity menu, so
        // onCreateOptionsMenu runs and the remove item appears.
        setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()

        setupSortButton()
        loadBreaches()
        observeDeleteAsset()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.assets_options_menu, menu)
        // The asset menu resource is shared, so its edit and remove titles are replaced with the
        // credit-card wording.
        menu.findItem(R.id.asset_edit).title = getString(R.string.menu_edit_credit_card)
        menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_credit_card)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.asset_remove -> {
                showRemoveConfirmation()
            }
        }
        // Remove is handled above but still falls through, so the result always comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }


    override fun onBreachClicked(breach: BreachInfo) {
        DWIndividualBreachDetailsFragment.showInContainer(R.id.identityOverviewContainer, requireActivity().supportFragmentManager, breach)
    }

    private fun loadBreaches() {
        // The progress indicator stays up until observeBreaches hides it; on FAILURE or any other
        // status it is not hidden here.
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, Observer { status ->
            when (status) {
                DWMServiceStatus.SUCCESS -> {
                    observeBreaches()
                }
                DWMServiceStatus.FAILURE -> {
                    // The error code comes from IdentityStorage, not from the status value.
                    showBreachError(IdentityStorage.getInstance(context).breachErrorCode)
                }
                else -> {

                }
            }
        })
    }

    private fun observeBreaches() {
        // Breaches are filtered by this asset's id only when the recent list is non-empty. For
        // example, three recent breaches that all belong to other assets give a count of 0 for
        // this id, so the empty state is shown.
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, Observer { breaches ->
            if (breaches.isNullOrEmpty()) {
                showBreaches(breaches!!, getNoBreachesMessage())
            } else {
                if (breachViewModel.getBreachCount(asset.id) == 0) {
                    showEmptyState(getNoBreachesMessage())
                } else {
                    showBreaches(breachViewModel.getBreaches(asset.id), getNoBreachesMessage())
                }
            }

            // Runs after every branch, so progress clears however the list resolves.
            hideProgress()
        })
    }


    private fun showRemoveConfirmation() {
        val data = ConfirmationDialogData(
                getString(R.string.are_you_sure),
                getString(R.string.cc_remove_body),
                getString(R.string.yes_remove),
                getString(R.string.no_cancel)
        )


        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // Only starts the delete. Its outcome arrives through the callbacks registered in
                // observeDeleteAsset.
                assetViewModel.deleteAsset(asset.id)
            }

            override fun onSecondaryButtonClick() {
                // The user stays on this screen.
            }
        }).show(childFragmentManager, null)
    }

    private fun observeDeleteAsset() {
        // Registered once per view with viewLifecycleOwner, so results are delivered only while
        // the view exists.
        dwAssetDelegate.observeDeleteResult(viewLifecycleOwner,
                {
                    // A null status value is reported as "disabled".
                    dwAssetDelegate.trackAssetRemoved(AssetType.CREDIT_CARD.value, "credit_card_breach_list_screen", asset.id, asset.status.value ?: "disabled")
                    // After a successful removal, this screen leaves the back stack, because its
                    // asset no longer exists.
                    requireActivity().supportFragmentManager.popBackStack()
                },
                {
                    dwAssetDelegate.trackAssetRemoveFailed(AssetType.CREDIT_CARD.value, "credit_card_breach_list_screen", it, asset.id, asset.status.value ?: "disabled")
                    // A failed delete reuses the breach-history error screen with the failure's
                    // error code.
                    showBreachError(it)
                })
    }


    /**
     * Opens the breach history error screen.
     * @param errorCode
     */
    private fun showBreachError(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking a
        // second one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        Logger.info(TAG, "Error is breach history api, show error screen")
        startActivity(intent)
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener {
            showSortMenu(it)
        }
    }

    private fun showSortMenu(view: View) {
        // The popup is anchored to the sort button that was tapped.
        val menuPopup = PopupMenu(context, view)
        menuPopup.menuInflater.inflate(R.menu.breach_sorting_menu, menuPopup.menu)
        menuPopup.setOnMenuItemClickListener { item -> onSortMenuItemSelected(item) }
        menuPopup.show()
    }

    private fun onSortMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mostRecent -> {
                // Most-recent ordering uses the same getBreaches list as the initial display, so
                // selecting it restores the default order.
                updateAdapter(breachViewModel.getBreaches(asset.id))
                Logger.info(TAG, "showing breaches found recently")
                return true
            }

            R.id.alphabetical -> {
                updateAdapter(breachViewModel.getBreachesAlphabetical(asset.id))
                Logger.info(TAG, "showing breaches found alphabetically")
                return true
            }
            else -> {

            }
        }
        // Unhandled items return false, so the popup does not treat the click as consumed.
        return false
    }
}
