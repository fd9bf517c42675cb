/*
 * Shows the user's monitored date-of-birth entries with a breach count for each, and lets them add
 * an entry or open the breaches for one. onResume either shows an empty message or calls
 * loadAssets, which starts a breach load and waits for the service status. On SUCCESS it reads the
 * breach counts, fetches the date-of-birth assets and turns each one into a cell; on FAILURE it
 * opens an error activity. An activity-scoped AddAssetViewModel can request the same reload
 * through reloadAssets, and the AssetLimit passed in as an argument caps how many entries may be
 * added.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenrivio.activities.identity.additionalelements.add.DWAddDobFragment
import com.zenrivio.activities.identity.additionalelements.add.AddAssetViewModel
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWDobBreachListFragment
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetLimit
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.data.AssetCell
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection

class DWDobListFragment : DWBaseAssetListFragment(), AssetListContract.AssetCellListener {

    /**
     * Set only in onBreachesLoaded, so it stays uninitialized until the first successful asset
     * fetch; onResume checks isInitialized before reading it.
     */
    private lateinit var dobAssetList: List<Asset>
    private lateinit var assetLimit: AssetLimit
    private lateinit var dobAssetSharedViewModel: AddAssetViewModel

    private val dwDataMapper: DataMapper by lazy {
        DataMapper()
    }

    /**
     * Kept as a field so loadAssets can remove this exact instance before observing again, which
     * keeps at most one registration however often a reload runs.
     */
    private val serviceStatusObserver = Observer<DWMServiceStatus?> { status -> onServiceStatusChanged(status) }

    companion object {
        private val TAG: String = DWDobListFragment::class.java.simpleName
        /**
         * Shared by every instance; the last show4 call sets it.
         */
        private var containerId = 0

        fun getLogTag() = TAG

        fun setContainerId(id: Int) {
            containerId = id
        }

        /**
         * Creates the fragment with the limit stored under "kAssetLimit" and replaces whatever is
         * in the container, adding the change to the back stack under the log tag so Back returns
         * to the previous screen.
         */
        fun showInContainer(containerId: Int, fragmentManager: FragmentManager, assetLimit: AssetLimit) {
            setContainerId(containerId)
            val fragment = DWDobListFragment()
            val data = Bundle()
            data.putParcelable("kAssetLimit", assetLimit)
            fragment.arguments = data
            fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(getLogTag())
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewBase = super.onCreateView(inflater, container, savedInstanceState)
        // The !! requires the fragment to have been created with a "kAssetLimit" argument, as
        // showInContainer does; without one this throws while the view is being created.
        assetLimit = arguments?.getParcelable(
            "kAssetLimit"
        )!!

        // Scoped to the activity, so any fragment in that activity that obtains AddAssetViewModel
        // the same way shares this reloadAssets signal.
        dobAssetSharedViewModel = ViewModelProvider(requireActivity())[AddAssetViewModel::class.java]

        dobAssetSharedViewModel.reloadAssets.observe(viewLifecycleOwner) {
            onRefreshRequested(it)
        }
        adjustLayoutWidth()
        return viewBase
    }

    /**
     * A false value is ignored, so only a true signal starts a reload.
     */
    private fun onRefreshRequested(requested: Boolean) {
        if (requested) {
            loadAssets()
        }
    }

    override fun onResume() {
        super.onResume()
        setListener(this)
        // Skips the network round trip only when the limit reports zero entries and no list is
        // held yet; once any list has loaded, each resume refetches. Example: currentCount 0 with
        // a loaded list of two assets still calls loadAssets.
        if (assetLimit.currentCount == 0 && (!::dobAssetList.isInitialized || dobAssetList.isEmpty())) {
            showNoAssetsMessage()
        } else {
            loadAssets()
        }
    }

    override fun getAddButtonText(): String {
        return getString(R.string.add_dob)
    }

    override fun onAddAsset() {
        DWAddDobFragment.show(childFragmentManager)
    }

    private fun loadAssets() {
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.removeObserver(serviceStatusObserver)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, serviceStatusObserver)
    }

    /**
     * A null status or any status other than SUCCESS and FAILURE does nothing, so the progress
     * indicator stays visible until a final status arrives.
     */
    private fun onServiceStatusChanged(status: DWMServiceStatus?) {
        when (status) {
            DWMServiceStatus.SUCCESS -> loadMonitoredAssets()
            DWMServiceStatus.FAILURE -> {
                // The failure reason is read from IdentityStorage, not from the view model, and is
                // passed unchanged to the error screen.
                val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                showErrorScreen(errorCode)
            }

            else -> {}
        }
    }

    private fun loadMonitoredAssets() {
        breachViewModel.recentBreaches.observe(viewLifecycleOwner) { assets -> onAssetsLoaded(assets) }
    }

    /**
     * The counts come from breachViewModel.getBreachCounts(); the list delivered here only signals
     * that the breach data is ready.
     */
    private fun onAssetsLoaded(assets: ArrayList<BreachInfo>) {
        observeBreaches(breachViewModel.getBreachCounts())
    }

    /**
     * The map links an asset's value to its breach count and is captured by the observer below, so
     * every later asset response is paired with these same counts.
     */
    private fun observeBreaches(breaches: HashMap<String, Int>) {
        assetViewModel.fetchAssets(true, AssetType.DATE_OF_BIRTH)
        assetViewModel.assetResponse.observe(viewLifecycleOwner) { bundle ->
            onBreachesLoaded(breaches, bundle)
        }
    }

    /**
     * A failed response leaves dobAssetList and the cells unchanged and shows only a toast. On
     * success, a null monitored flag counts as not monitored, and an asset whose value has no
     * entry in breaches gets a count of 0.
     */
    private fun onBreachesLoaded(breaches: HashMap<String, Int>, bundle: Bundle) {
        hideProgress()
        if (dwDataMapper.isSuccess(bundle)) {
            val jsonString = bundle.getString("response")
            dobAssetList = Gson().fromJson(jsonString, AssetResponse::class.java).assets
            val cells = dobAssetList
                .map { asset ->
                    AssetCell(
                        asset.id,
                        asset.status.monitored ?: false,
                        asset.value,
                        AssetType.DATE_OF_BIRTH,
                        breaches[asset.value] ?: 0
                    )
                }

            // Empty-state and limit-state updates run after the list update and use the same
            // cells, so the message, the add button and the list all agree.
            updateAssets(cells)
            updateEmptyState(cells)
            updateMaxAssetState(cells)
        } else {
            Toast.makeText(requireContext(), "Failed: $bundle", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onItemClick(cell: AssetCell) {
        // Matches by value, not by id, taking the first match; when nothing matches, null is
        // passed on to the breach list.
        val asset = dobAssetList.firstOrNull { it.value == cell.value }
        showBreachList(asset)
    }

    private fun showBreachList(asset: Asset?) {
        // Runs only while attached to an activity. It uses this fragment's own id, which is the
        // container it was added to, so the breach list replaces this screen in that same
        // container.
        activity?.let { activityNonNull ->
            DWDobBreachListFragment.showIn(id, activityNonNull.supportFragmentManager, asset)
        }
    }

    override fun getTitle(): String {
        return getString(R.string.monitored_dob_setting_item)
    }

    private fun showNoAssetsMessage() {
        // The same lowercase title and message are used by updateEmptyState, so the empty text
        // reads the same whether it comes from onResume or from an empty fetch.
        val dobTitle = getString(R.string.identity_protection_dob).lowercase()
        binding.emptyAssetsText.visibility = View.VISIBLE
        binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, dobTitle)
    }

    private fun adjustLayoutWidth() {
        // Call this after binding is initialized
        val layoutParams = binding.addButton.layoutParams
        layoutParams.width = 650 // Manually set width
        binding.addButton.layoutParams = layoutParams // Apply changes
    }

    private fun updateEmptyState(cells: List<AssetCell>) {
        Logger.d(TAG, "Asset Size: " + cells.size)
        if (cells.isNotEmpty()) {
            binding.emptyAssetsText.visibility = View.GONE
        } else {
            val dobTitle = getString(R.string.identity_protection_dob).lowercase()
            binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, dobTitle)
            binding.emptyAssetsText.visibility = View.VISIBLE
        }
    }

    private fun updateMaxAssetState(cells: List<AssetCell>) {
        val maxCount = assetLimit.maxLimit
        binding.maxLimitText.text = getString(R.string.reached_max_allowed_dob_asset)
        // Reaching or exceeding the limit counts: with maxCount 3, three cells show the message and
        // disable adding.
        binding.maxLimitText.visibility =
            if (cells.size >= maxCount) View.VISIBLE else View.GONE
        binding.addButton.isEnabled = cells.size < maxCount
    }

    private fun showErrorScreen(errorCode: String) {
        val errorIntent = QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY
            .getIntentObj(
                activity
            )
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking a
        // second copy, and NO_ANIMATION suppresses the transition.
        errorIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errorIntent.putExtra(
            "Error_Type",
            "GENERIC"
        )
        errorIntent.putExtra("Error_Code", errorCode)
        errorIntent.putExtra(
            "Error_Asset_Type",
            AssetType.DATE_OF_BIRTH
        )
        Logger.d(getLogTag(), "Error is monitored list api, show error screen")
        startActivity(errorIntent)
    }
}
