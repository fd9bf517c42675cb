/*
 * Shows the breach history of one monitored passport, with menu actions to edit or remove it and a
 * popup to sort the list. show puts the asset into the fragment's arguments, onAttach reads it
 * back, and later steps use its id to pick that passport's breaches from breachViewModel. refresh
 * starts a load and watches serviceStatus: SUCCESS starts watching recentBreaches, and FAILURE
 * opens an error activity. The loading flag, set in refresh and cleared in onPause, keeps onResume
 * from loading a second time just after onViewCreated has loaded. Removal goes through a
 * confirmation dialog, and a delete-result observer registered in onViewCreated handles the
 * outcome.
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
import com.zenrivio.activities.identity.additionalelements.edit.DWEditPassportFragment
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

class DWPassportBreachListFragment : DWBaseBreachList() {
    /**
     * Assigned in onAttach from the arguments; reading it before then throws.
     */
    private lateinit var asset: Asset

    /**
     * True from refresh until onPause, so the first onResume after onViewCreated skips a duplicate
     * refresh.
     */
    private var loading: Boolean = false

    companion object {
        private val TAG: String = DWPassportBreachListFragment::class.java.name

        /**
         * Replaces the container's fragment and adds the transaction to the back stack under TAG,
         * so Back returns to the previous screen. A null asset is stored as given and makes
         * onAttach throw.
         */
        fun show(containerId: Int, fm: FragmentManager, asset: Asset?) {
            val frag = DWPassportBreachListFragment()

            val bundle = Bundle()
            bundle.putParcelable("Key_Asset", asset)

            frag.arguments = bundle

            fm.beginTransaction()
                .replace(containerId, frag)
                .addToBackStack(getTag())
                .commit()
        }

        fun getTag(): String {
            return TAG
        }
    }

    override val headerText: String
        get() = asset.key ?: ""

    override val screenTitle: String
        get() = getString(R.string.monitored_passport_details)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The non-null assertion throws unless the fragment came from show with a non-null asset.
        asset = arguments?.getParcelable<Asset>("Key_Asset")!!
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.assets_options_menu, menu)

        // set the correct labels for passport specific texts
        menu.findItem(R.id.asset_edit).title = getString(R.string.menu_edit_passport)
        menu.findItem(R.id.asset_remove).title = getString(R.string.menu_remove_passport)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        if (itemId == R.id.asset_edit) {
            // The edit screen gets only the asset id, not the asset object.
            DWEditPassportFragment.show(requireActivity().supportFragmentManager, asset.id)
        } else if (itemId == R.id.asset_remove) {
            confirmRemoveAsset()
        }

        // Both handled items still return the base class result rather than true.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AndroidSupportInjection.inject(this)

        setHasOptionsMenu(true)
        // Invalidating rebuilds the options menu, so onCreateOptionsMenu swaps in the passport
        // titles.
        requireActivity().invalidateOptionsMenu()

        headerText
        setupSortButton()

        // fetch the breach history
        refresh()
        observeOnDeleteAssetLiveData()
    }

    override fun onResume() {
        super.onResume()
        if (!loading) {
            refresh()
        }
    }

    private fun refresh() {
        loading = true
        val waitMsg = getString(R.string.please_wait)
        showProgress(waitMsg)

        breachViewModel.loadBreaches()
        // Observers are removed first because onResume can call refresh again; otherwise each call
        // would add another observer and each status would be handled several times.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, Observer(::onServiceStatusChanged))
    }


    private fun observeBreaches() {
        // Runs on every SUCCESS status, so the old observer is dropped before a new one is added.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, Observer(::onBreachesChanged))
    }

    /**
     * Three cases: a null or empty list shows an empty list; a non-empty list with no breaches for
     * this asset id shows the empty state; otherwise only this asset's breaches are shown. Every
     * case passes the same no-breaches message and ends the progress shown by refresh.
     */
    private fun onBreachesChanged(breaches: ArrayList<BreachInfo>?) {
        var msg: String? = null
        if (breaches.isNullOrEmpty()) {
            msg = getNoBreachesMessage()
            showBreaches(breaches ?: ArrayList(), msg)
        } else {
            if (breachViewModel.getBreachCount(asset.id) == 0) {
                msg = getNoBreachesMessage()
                showEmptyState(msg)
            } else {
                msg = getNoBreachesMessage()
                showBreaches(breachViewModel.getBreaches(asset.id), msg)
            }
        }
        hideProgress()
    }

    private fun getNoBreachesMessage(): String {
        return getString(R.string.great_news_passport_no_breaches_found)
    }

    /**
     * Null or any other status does nothing, so the progress indicator stays up until a later
     * SUCCESS or FAILURE.
     */
    private fun onServiceStatusChanged(status: DWMServiceStatus?) {
        when (status) {
            DWMServiceStatus.SUCCESS -> {
                observeBreaches()
            }
            DWMServiceStatus.FAILURE -> {
                val storage = IdentityStorage.getInstance(context)

                // The error code is read from IdentityStorage rather than passed in with the
                // status.
                val errorCode = storage.breachErrorCode
                startErrorActivity(errorCode)
            }
            else -> {
            }
        }
    }

    private fun startErrorActivity(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP means an error activity already on top is reused instead of a second one
        // being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("breach_error_code", errorCode)
        Logger.debug(TAG, "Error is breach history api, show error screen")
        startActivity(intent)
    }

    override fun onBreachClicked(breach: BreachInfo) {
        val container = R.id.identityOverviewContainer
        // Details open in identityOverviewContainer through the activity's fragment manager, not
        // in this fragment's own container.
        DWIndividualBreachDetailsFragment.showInContainer(
            container,
            requireActivity().supportFragmentManager,
            breach
        )
    }

    private fun onSortClicked(view: View) {
        showSortMenu(view)
    }

    /**
     * Unknown ids return false so the popup reports the click as unhandled; a null item throws.
     */
    private fun onSortItemSelected(item: MenuItem?): Boolean {
        var handled = true
        val id = item!!.itemId
        if (id == R.id.mostRecent) {
            // Most recent uses the same per-asset list that onBreachesChanged shows first.
            updateAdapter(breachViewModel.getBreaches(asset.id))
            Logger.debug(TAG, "showing breaches found recently")
        } else if (id == R.id.alphabetical) {
            updateAdapter(breachViewModel.getBreachesAlphabetical(asset.id))
            Logger.debug(TAG, "showing breaches found alphabetically")
        } else {
            handled = false
        }
        return handled
    }

    override fun onPause() {
        super.onPause()

        // Clearing the flag lets the next onResume load the data again.
        loading = false
    }

    private fun confirmRemoveAsset() {
        val data = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            getString(R.string.pp_remove_body),
            getString(R.string.yes_remove),
            getString(R.string.no_cancel)
        )

        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // The result is not handled here; it reaches the observer set up in
                // observeOnDeleteAssetLiveData.
                assetViewModel.deleteAsset(asset.id)
            }

            override fun onSecondaryButtonClick() {
                // Cancelling the removal keeps this screen.
            }
        })
            .show(childFragmentManager, null)
    }

    private fun observeOnDeleteAssetLiveData() {
        val vm = dwAssetDelegate

        // On success the removal is tracked and the back stack is popped, leaving the screen of
        // the removed passport. On failure the error code is tracked and the error activity opens.
        // Both fall back to "disabled" when the asset status value is null.
        vm.observeDeleteResult(viewLifecycleOwner, {
            dwAssetDelegate.trackAssetRemoved(
                AssetType.PASSPORT.value,
                "passport_breach_list_screen",
                asset.id,
                asset.status.value ?: "disabled"
            )

            requireActivity().supportFragmentManager.popBackStack()
        }, {
            dwAssetDelegate.trackAssetRemoveFailed(
                AssetType.PASSPORT.value,
                "passport_breach_list_screen",
                it,
                asset.id,
                asset.status.value ?: "disabled"
            )

            startErrorActivity(it)
        })
    }

    private fun setupSortButton() {
        binding.sortButton.setOnClickListener(::onSortClicked)
    }

    private fun showSortMenu(view: View) {
        // The popup is anchored to the sort button that was clicked and inflates its items fresh
        // each time.
        val popup = PopupMenu(context, view)
        val sortMenu = popup.menu
        popup.menuInflater.inflate(R.menu.breach_sorting_menu, sortMenu)
        popup.setOnMenuItemClickListener(::onSortItemSelected)
        popup.show()
    }


}
