/*
 * Shows the data-breach list for one monitored date-of-birth asset, which showIn passes as a
 * parcelable argument and onAttach reads back. When the view is created, it starts a breach load
 * and watches the service status. On success it attaches the breach-list observer; on failure it
 * opens a separate error activity. Choosing remove from the options menu opens a two-button
 * confirmation dialog that asks the asset view model to delete the asset. The delete-result
 * observer then records the outcome and either pops the back stack or shows the error screen. A
 * popup sort menu swaps the adapter contents between recent and alphabetical order.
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
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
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

class DWDobBreachListFragment : DWBaseBreachList() {

    /**
     * Set only in onAttach, so touching it before the fragment is attached throws an
     * uninitialized-property exception.
     */
    private lateinit var asset : Asset

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The double-bang throws a NullPointerException when arguments are absent or "Key_Asset"
        // holds null, which happens if showIn was given a null asset.
        asset = arguments?.getParcelable("Key_Asset")!!
    }

    /**
     * A null asset value shows as an empty header instead of failing.
     */
    override val headerText: String
        get() = asset.value ?: ""

    override val screenTitle: String
        get() = getString(R.string.monitored_dob_details)

    /**
     * Adds the edit and remove options for the date of birth asset.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)
        // The menu resource is shared with other asset screens, so both item titles are replaced
        // with date-of-birth wording after inflation.
        val editDobMenuItem = menu.findItem(R.id.asset_edit)
        editDobMenuItem.setTitle(getString(R.string.menu_edit_dob))
        val removeDobMenuItem = menu.findItem(R.id.asset_remove)
        removeDobMenuItem.setTitle(getString(R.string.menu_remove_dob))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection runs here, ahead of the observer setup calls below.
        AndroidSupportInjection.inject(this)
        // Declaring the menu and then invalidating the activity menu makes onCreateOptionsMenu run
        // for this fragment right away.
        setHasOptionsMenu(true)
        requireActivity().invalidateOptionsMenu()
        headerText
        setupSortButton()
        observeServiceStatus()
        observeDeleteLiveData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the remove item is handled here; every item, remove included, still goes on to the
        // superclass result.
        if (item.itemId == R.id.asset_remove) {
            showDeleteConfirmation()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBreachClicked(breachInfo: BreachInfo) {
        // The detail screen goes into the activity-level container through the activity's fragment
        // manager, not this fragment's child manager.
        DWIndividualBreachDetailsFragment.showInContainer(
            R.id.identityOverviewContainer,
            requireActivity().supportFragmentManager,
            breachInfo
        )
    }

    /**
     * Show empty message i.e, no data breaches found in this case for dob
     */
    private fun getNoBreachesMessage(): String {
        return getString(R.string.great_news_dob_no_breaches_found)
    }

    /**
     * ServiceStatus observer. Used to add observer for  breach list or for error screen
     * if any failure from API
     */
    private fun observeServiceStatus() {
        // The spinner shown here is hidden only inside the observeBreaches callback, once breach
        // data is delivered.
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(
            viewLifecycleOwner,
            Observer {
                // Statuses other than SUCCESS and FAILURE fall through to the empty branch and
                // change nothing.
                when (it) {
                    (DWMServiceStatus.SUCCESS) -> observeBreaches()
                    (DWMServiceStatus.FAILURE) -> showErrorScreen(
                        IdentityStorage.getInstance(context).breachErrorCode
                    )
                    else -> {}
                }
            }
        )
    }

    /**
     * Calls addObserver for breach list
     */
    private fun observeBreaches() {
        breachViewModel.recentBreaches.observe(
            viewLifecycleOwner,
            Observer { breachesList ->
                if (!breachesList.isNullOrEmpty()) {
                    // The overall list can hold breaches for other assets. For example, if it has
                    // 3 entries and none match this date of birth, the count is 0 and the empty
                    // state is shown instead of a list.
                    if (breachViewModel.getBreachCount(asset.value) == 0)
                        showEmptyState(getNoBreachesMessage())
                    else
                        showBreaches(breachViewModel.getBreaches(asset.value), getNoBreachesMessage())
                } else {
                    // A null or empty overall list goes straight to showBreaches along with the
                    // empty-state message.
                    showBreaches(breachesList, getNoBreachesMessage())
                }
                hideProgress()
            }
        )
    }

    /**
     * @param errorCode
     * Shows error screen on breach api failure
     */
    private fun showErrorScreen(errorCode: String) {
        val intent =
            QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking a
        // second copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        // Receives either the stored breach error code or a delete failure message, depending on
        // the caller.
        intent.putExtra("breach_error_code", errorCode)
        Logger.log(TAG, "Error is breach history api, show error screen")
        startActivity(intent)
    }

    /**
     *  When remove dob is clicked, show two CTA dialog to confirm the action
     */
    private fun showDeleteConfirmation() {
        val data = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            getString(R.string.dob_remove_body),
            getString(R.string.yes_remove),
            getString(R.string.no_cancel)
        )

        IdentityTwoCTADialog.newInstance(
            data,
            object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    // Only starts the deletion; its outcome arrives later through the callbacks
                    // set up in observeDeleteLiveData.
                    assetViewModel.deleteAsset(asset.id)
                }

                override fun onSecondaryButtonClick() {
                    // Cancelling only closes the dialog; the user stays on this screen.
                }
            }
        ).show(childFragmentManager, null)
    }

    /**
     *  observer on remove dob success or failure to keep track when asset is removed successfully
     */
    private fun observeDeleteLiveData() {
        // The first lambda handles a successful delete and the second receives the failure
        // message. Both report the asset status, using "disabled" when it is null.
        dwAssetDelegate.observeDeleteResult(viewLifecycleOwner, {
            dwAssetDelegate.trackAssetRemoved(
                AssetType.DATE_OF_BIRTH.value,
                "date_of_birth_breach_list_screen",
                asset.value,
                asset.status.value ?: "disabled"
            )
            // Leaves the screen by popping the back stack entry that showIn added under TAG.
            requireActivity().supportFragmentManager.popBackStack()
        }, {
                errorMessage ->
            dwAssetDelegate.trackAssetRemoveFailed(
                AssetType.DATE_OF_BIRTH.value,
                "date_of_birth_list_screen",
                errorMessage,
                asset.value,
                asset.status.value ?: "disabled"
            )
            showErrorScreen(errorMessage)
        })
    }

    /**
     * Setup sort menu with click listener
     */
    private fun setupSortButton() {
        binding.sortButton.setOnClickListener { showSortMenu(it) }
    }

    /**
     * Option to let user pick from the sort menu.
     */
    private fun showSortMenu(view: View) {
        // Anchoring the popup to the tapped sort button makes it open next to that button.
        val menu = PopupMenu(context, view)
        menu.menuInflater.inflate(R.menu.breach_sorting_menu, menu.menu)
        menu.setOnMenuItemClickListener { onSortMenuItemClick(it) }
        menu.show()
    }

    /**
     * Callback to handle item selection in the sort menu.
     */
    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        // Returning true marks a sort choice as handled. Any other item returns false so the popup
        // does not treat it as consumed.
        return when (item.itemId) {
            R.id.mostRecent -> {
                updateAdapter(breachViewModel.getBreaches(asset.value))
                Logger.log(TAG, "showing breaches found recently")
                true
            }
            R.id.alphabetical -> {
                updateAdapter(breachViewModel.getBreachesAlphabetical(asset.value))
                Logger.log(TAG, "showing breaches found alphabetically")
                true
            }
            else -> false
        }
    }

    companion object {
        /**
         * Serves both as the log tag and as the name of the back stack entry.
         */
        val TAG = DWDobBreachListFragment::class.java.name

        /**
         * Shows the fragment for the given [asset] in [containerViewId] and adds it to the back stack.
         */
        fun showIn(
            @IdRes containerViewId: Int,
            fm: FragmentManager,
            asset: Asset?,
        ) {
            // The arguments bundle is attached before the commit so that onAttach can read
            // "Key_Asset".
            DWDobBreachListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("Key_Asset", asset)
                }
            }.also {
                fm.commit {
                    // Replace removes whatever fragment is in the container, and adding to the
                    // back stack lets the back button bring it back.
                    replace(containerViewId, it)
                    addToBackStack(TAG)
                }
            }
        }
    }

}
