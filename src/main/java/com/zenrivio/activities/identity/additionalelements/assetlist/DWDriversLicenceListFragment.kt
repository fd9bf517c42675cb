/*
 * Shows the user's monitored driver's licence assets, each with its breach count, and opens a
 * detail screen for any row that is tapped. Loading runs as a chain: refreshAssets asks
 * breachViewModel to load breaches, a SUCCESS status leads to observing recent breaches, their
 * counts feed an asset fetch, and handleBreaches parses the asset JSON into cells for the list. A
 * FAILURE status instead opens an error activity. The chain starts on resume, and again whenever
 * the activity-scoped AddAssetViewModel reports a successful add. At each step the old observer is
 * removed before a new one is added, so the handlers never fire more than once per update.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenrivio.activities.identity.additionalelements.add.AddAssetViewModel
import com.zenrivio.activities.identity.additionalelements.add.DWAddDriversLicenseFragment
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWDriversLicenseBreachListFragment
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetLimit
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.identity.data.AssetCell
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection
import java.util.Locale

class DWDriversLicenceListFragment : DWBaseAssetListFragment(), AssetListContract.AssetCellListener {

    companion object {
        /**
         * Shared by every instance because it lives in the companion; the latest show call sets
         * it.
         */
        private var fragmentContainerId: Int = 0
        private val TAG = DWDriversLicenceListFragment::class.java.simpleName

        /**
         * The limit goes into the arguments under "kAssetLimit", where onCreateView reads it with
         * !!, so an instance created any other way throws when its view is built.
         */
        fun showInContainer(containerId: Int, fm: FragmentManager, assetLimit: AssetLimit) {
            DWDriversLicenceListFragment().apply {
                fragmentContainerId = containerId
                arguments = Bundle().apply {
                    putParcelable("kAssetLimit", assetLimit)
                }
                with(fm) {
                    // Because the transaction is added to the back stack under TAG, Back returns
                    // to the fragment that was in the container before.
                    beginTransaction().replace(containerId, this@apply).addToBackStack(TAG).commit()
                }
            }
        }
    }

    private lateinit var assetLimit: AssetLimit
    private lateinit var dLAssetSharedViewModel: AddAssetViewModel
    private lateinit var dlAssetList: List<Asset>
    /**
     * It is only built the first time handleBreaches checks a response.
     */
    private val dwDataMapper: DataMapper by lazy {DataMapper()}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs in onCreate, so injected members are ready before onCreateView and
        // onResume use them.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        assetLimit = arguments?.getParcelable<AssetLimit>("kAssetLimit")!!
        // Scoping to the activity lets the add screen, shown in this fragment's child manager,
        // post to this same reloadAssets. Observing through viewLifecycleOwner drops the observer
        // when the view is destroyed.
        dLAssetSharedViewModel = ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java).apply {
            reloadAssets.observe(viewLifecycleOwner) {
                handleAddResult(it)
            }
        }

        return view
    }

    /**
     * A false result is ignored, so a cancelled or failed add leaves the list unchanged.
     */
    private fun handleAddResult(added: Boolean) {
        if (added) {
            refreshAssets()
        }
    }

    override fun onResume() {
        super.onResume()
        setListener(this)
        // When e() is zero and nothing was loaded here, only the empty state is shown.
        if(assetLimit.currentCount == 0 && (!::dlAssetList.isInitialized || dlAssetList.isEmpty())) {
            showEmptyState()
        } else {
            // If the count is nonzero, or if cells were loaded earlier, the whole load chain runs
            // again on every resume.
            refreshAssets()
        }
    }

    override fun getAddButtonText(): String = getString(R.string.dl_add)

    override fun onAddAsset() {
        DWAddDriversLicenseFragment.show(this.childFragmentManager)
    }

    private fun refreshAssets() {
        val pleaseWaitMsg : String = getString(R.string.please_wait)
        showProgress(pleaseWaitMsg)
        breachViewModel.loadBreaches()
        // Without this removal, each refresh would add another observer and handleServiceStatus
        // would run several times per status change.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) {
            handleServiceStatus(it)
        }
    }

    private fun handleServiceStatus(status: DWMServiceStatus?) {
        // A null status, or any status other than SUCCESS or FAILURE, does nothing.
        when(status){
            DWMServiceStatus.SUCCESS -> {
                observeAssets()
            }
            DWMServiceStatus.FAILURE -> {
                val dwStorage: IdentityStorage = IdentityStorage.getInstance(context)
                // The stored breach error code is what reaches the error screen as "Error_Code".
                val sErrorCode = dwStorage.breachErrorCode
                showBreachError(sErrorCode)
            }
            else -> {

            }
        }
    }

    private fun observeAssets() {
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches.observe(viewLifecycleOwner) {
            // The counts map is keyed by asset value, and handleBreaches looks each asset up by
            // that same value.
            loadBreaches(breachViewModel.getBreachCounts())
        }
    }

    private fun loadBreaches(assetMap : HashMap<String, Int>) {
        assetViewModel.fetchAssets(true, AssetType.DRIVER_LICENSE)
        assetViewModel.assetResponse.removeObservers(viewLifecycleOwner)
        assetViewModel.assetResponse.observe(viewLifecycleOwner) { bundle ->
            handleBreaches(assetMap, bundle)
        }
    }

    private fun handleBreaches(assetMap : HashMap<String, Int>, bundle : Bundle) {
        hideProgress()
        if(dwDataMapper.isSuccess(bundle)){
            val response = bundle.getString("response")
            val gson = Gson()
            // This assignment is what onItemClick and the isEmpty check in onResume later read.
            dlAssetList = gson.fromJson(response, AssetResponse::class.java).assets

            // Assets without a breach count show zero breaches
            val finalList = dlAssetList.map {
                // For example, an asset whose value maps to 2 gets a count of 2, while a value
                // with no entry gets 0. A null monitored flag becomes false.
                AssetCell(it.id, it.status.monitored ?: false, it.value, AssetType.DRIVER_LICENSE, assetMap[it.value] ?: 0)
            }
            updateAssets(finalList)
            updateEmptyState(finalList)
            updateLimitState(finalList)
        } else {
            // The toast shows the whole bundle's string form; the list and empty text are left as
            // they were.
            Toast.makeText(requireContext(), "Failed: $bundle", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onItemClick(cell: AssetCell) {
        // Rows are matched by value, not by id, and the first match wins. When nothing matches,
        // null goes on to the detail screen.
        val asset = dlAssetList.firstOrNull { it.value == cell.value }
        showBreachDetail(asset)
    }

    private fun showBreachDetail(asset : Asset?){
        activity?.let {
            // id is this fragment's own container id, so the detail screen goes into the same
            // place through the activity's manager.
            DWDriversLicenseBreachListFragment.show(id, it.supportFragmentManager, asset)
        }
    }

    override fun getTitle(): String = getString(R.string.dl_monitored_title)

    private fun showEmptyState() {
        binding.emptyAssetsText.visibility = View.VISIBLE
        // Locale.ROOT keeps the lowercasing the same on every device, whatever its language
        // setting.
        val dlTypeString = getString(R.string.identity_protection_dl).lowercase(Locale.ROOT)
        binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, dlTypeString)
    }

    private fun updateEmptyState(list: List<AssetCell>) {
        Logger.log(TAG, "Asset Size: " + list.size)
        if(list.isNotEmpty()) {
            binding.emptyAssetsText.visibility = View.GONE
        } else {
            // This repeats showEmptyState's text so that the message is correct even when the list
            // became empty after a load.
            val dlTypeString = getString(R.string.identity_protection_dl).lowercase(Locale.ROOT)
            binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, dlTypeString)
            binding.emptyAssetsText.visibility = View.VISIBLE
        }
    }

    private fun updateLimitState(list: List<AssetCell>) {
        val maxAsset = assetLimit.maxLimit
        // Only the text is set here; whether it is visible depends on the size comparison below.
        binding.maxLimitText.text = getString(R.string.reached_max_dl_account_asset)

        // At or above the limit: with c() = 3 and three cells, the limit text shows and Add is
        // disabled.
        binding.maxLimitText.visibility = if(list.size >= maxAsset) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The Add button is disabled exactly when the limit text is visible.
        binding.addButton.isEnabled = !(list.size >= maxAsset)
    }

    private fun showBreachError(sAssetType : String) {
        val intentObject = QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top, rather than stacking a
        // second copy.
        intentObject.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        intentObject.putExtra("Error_Type", "GENERIC")
        intentObject.putExtra("Error_Code", sAssetType)
        intentObject.putExtra("Error_Asset_Type", AssetType.DRIVER_LICENSE)
        Logger.log(TAG, "Error is monitored list api, show error screen")
        startActivity(intentObject)
    }

}
