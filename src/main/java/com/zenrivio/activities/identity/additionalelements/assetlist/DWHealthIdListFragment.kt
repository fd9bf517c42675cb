/*
 * Shows the user's monitored health IDs with each one's breach count, and lets the user add one or
 * open its breach list. Loading runs as a chain of LiveData callbacks. fetchServiceStatus starts
 * the breach load and waits for the service status, and a success leads to fetchBreaches. The
 * breach list then leads to fetchAssets with per-value breach counts, and onAssetsLoaded fills the
 * list, the empty text and the limit state. The companion handlers receive the fragment and set
 * its private state along this chain. The chain starts from onResume and again whenever the
 * activity-shared AddAssetViewModel signals a reload.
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
import com.zenrivio.activities.identity.additionalelements.add.DWAddHealthIdFragment
import com.zenrivio.activities.identity.additionalelements.add.AddAssetViewModel
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWHealthIdBreachListFragment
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
import java.util.Locale

class DWHealthIdListFragment : DWBaseAssetListFragment(),
    AssetListContract.AssetCellListener {

    companion object {

        // Container the breach list of a selected asset is opened in
        private var containerId: Int = 0
        private val TAG: String = DWHealthIdListFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        /**
         * Stores the container id in the companion and passes the limit under kAssetLimit, which
         * onCreateView requires. The replacement goes on the back stack under TAG, so back returns
         * to the previous screen.
         */
        fun showInContainer(id: Int, manager: FragmentManager, assetLimit: AssetLimit) {
            containerId = id
            val fragment = DWHealthIdListFragment().apply {
                arguments = Bundle().also {
                    it.putParcelable("kAssetLimit", assetLimit)
                }
            }
            manager.beginTransaction()
                .replace(id, fragment)
                .addToBackStack(getTag())
                .commit()

        }

        /**
         * Only a true signal restarts the load chain; false is ignored.
         */
        private fun onSharedRefresh(fragment: DWHealthIdListFragment, response: Boolean) {
            if (response) {
                fragment.fetchServiceStatus()
            }

        }

        /**
         * SUCCESS continues to the breach list. FAILURE ends the chain, hides the progress and
         * opens the error screen with the stored breach error code. Any other status, including
         * null, does nothing, so the progress shown by fetchServiceStatus stays until a later
         * status arrives.
         */
        private fun onServiceStatusChanged(
            fragment: DWHealthIdListFragment,
            status: DWMServiceStatus?
        ) {
            when (status) {
                DWMServiceStatus.SUCCESS -> {
                    fragment.fetchBreaches()
                }
                DWMServiceStatus.FAILURE -> {
                    fragment.hideProgress()
                    fragment.showBreachError(IdentityStorage.getInstance(fragment.context).breachErrorCode)

                }
                else -> {}
            }
        }

        /**
         * Keeps the breaches and hands the view model's counts, keyed by asset value, to the asset
         * fetch.
         */
        private fun onBreachesLoaded(
            fragment: DWHealthIdListFragment,
            breachList: ArrayList<BreachInfo>
        ) {
            fragment.breachInfos = breachList
            fragment.fetchAssets(fragment.breachViewModel.getBreachCounts())

        }


        /**
         * Runs for each asset response. On success the JSON under response is parsed, the raw
         * assets are kept for item clicks and each becomes a cell. On failure a toast shows the
         * bundle and the list is left as it was. Progress is hidden in both cases.
         */
        private fun onAssetsLoaded(
            fragment: DWHealthIdListFragment,
            breachMap: HashMap<String, Int>,
            data: Bundle
        ) {
            val dataMapper = fragment.dwDataMapper
            if (dataMapper.isSuccess(data)) {
                val response = data.getString("response")
                val parsedResponse = Gson().fromJson(response, AssetResponse::class.java)

                fragment.assets = parsedResponse.assets

                // An asset with no monitored flag counts as unmonitored, and a value with no entry
                // in breachMap gets 0. For example, a map of {A: 2} gives asset A a count of 2 and
                // any other value 0.
                val assets = fragment.assets.map { asset ->
                    AssetCell(
                        asset.id,
                        asset.status.monitored ?: false,
                        asset.value,
                        AssetType.HEALTH_ID,
                        breachMap[asset.value] ?: 0
                    )
                }
                fragment.updateAssets(assets)
                fragment.updateEmptyState(assets)
                fragment.updateLimitState(assets)
            } else {
                Toast.makeText(fragment.requireContext(), "Failed: $data", Toast.LENGTH_SHORT)
                    .show()
            }

            fragment.hideProgress()
        }
    }

    private var breachInfos: List<BreachInfo>? = null
    /**
     * Set only after a successful asset response; onResume checks isInitialized before reading it,
     * and onItemClick maps a cell back to its asset through it.
     */
    private lateinit var assets: List<Asset>
    private lateinit var assetLimit: AssetLimit
    private val dwDataMapper by lazy { DataMapper() }

    private lateinit var sharedViewModel: AddAssetViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The !! makes a fragment created without kAssetLimit fail here; showInContainer always
        // supplies it.
        assetLimit = arguments?.getParcelable<AssetLimit>("kAssetLimit")!!

        // Scoped to the activity, so every fragment of that activity that gets AddAssetViewModel
        // shares the same reloadAssets signal.
        sharedViewModel = ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java)
        sharedViewModel.reloadAssets.observe(
            viewLifecycleOwner,
            { response -> onSharedRefresh(this, response) })

        return view
    }

    override fun onResume() {
        super.onResume()
        // When none of the limit is used and nothing was loaded here, there is nothing to fetch and
        // only the empty message is shown.
        if (assetLimit.currentCount != 0 || (::assets.isInitialized && assets.isNotEmpty())) {
            fetchServiceStatus()

        } else {
            showNoAssetsMessage()
        }

        // Registers this fragment for cell callbacks such as onItemClick.
        setListener(this)

    }

    override fun getTitle(): String = getString(R.string.monitored_health_ids_title)

    override fun getAddButtonText(): String = getString(R.string.add_health_id)

    override fun onAddAsset() {
        DWAddHealthIdFragment.show(childFragmentManager)
    }

    override fun onItemClick(cell: AssetCell) {
        // Opens the first asset whose value equals the cell's value; with no match, null is passed
        // on to the breach list.
        showBreachList(assets.firstOrNull { it.value == cell.value })
    }

    /**
     * The progress shown here is hidden only by the FAILURE branch or by onAssetsLoaded.
     */
    private fun fetchServiceStatus() {
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()

        // Old observers are removed before observing again, since this runs on every resume and
        // reload. Without this, each call would add another observer and the handler would run
        // once per observer.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus
            .observe(viewLifecycleOwner,
                { status -> onServiceStatusChanged(this, status) })
    }

    private fun fetchBreaches() {
        // Same single-observer rule as in fetchServiceStatus, so one status success leads to one
        // asset fetch.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches
            .observe(viewLifecycleOwner,
                { list -> onBreachesLoaded(this, list) })

    }

    private fun fetchAssets(breachMap: HashMap<String, Int>) {
        assetViewModel.fetchAssets(true, AssetType.HEALTH_ID)
        // Each observer captures its own breachMap, so keeping a single observer stops
        // onAssetsLoaded from also running with an older map.
        assetViewModel.assetResponse.removeObservers(viewLifecycleOwner)
        assetViewModel.assetResponse.observe(viewLifecycleOwner, { data ->
            onAssetsLoaded(this, breachMap, data)
        })

    }

    private fun showBreachError(errorCode: String) {

        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking another
        // copy, and NO_ANIMATION suppresses the transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        Logger.log(TAG, "Error is monitored list api, show error screen")
        startActivity(intent)
    }

    private fun showBreachList(asset: Asset?) {
        // Uses this fragment's own container id; nothing is launched once the fragment is detached
        // from its activity.
        activity?.let { DWHealthIdBreachListFragment.launch(id, it.supportFragmentManager, asset) }
    }

    /**
     * Used when onResume finds nothing to fetch. The health-ID name is lowercased with the root
     * locale, so the result doesn't depend on the device locale.
     */
    private fun showNoAssetsMessage() {
        binding.emptyAssetsText.visibility = View.VISIBLE
        val idsLowerCase: String = getString(R.string.identity_protection_health_id)
            .lowercase(Locale.ROOT)
        binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, idsLowerCase)
    }

    /**
     * For an empty result this shows the same message as showNoAssetsMessage, and otherwise it
     * hides it.
     */
    private fun updateEmptyState(assets: List<AssetCell>) {
        Logger.log(TAG, "Asset Size: ${assets.size}")
        // Update the empty text message if there are no assets.
        if (assets.isEmpty()) {
            val idsLowerCase: String = getString(R.string.identity_protection_health_id)
                .lowercase(Locale.ROOT)
            binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, idsLowerCase)
            binding.emptyAssetsText.visibility = View.VISIBLE

        } else {
            binding.emptyAssetsText.visibility = View.GONE
        }
    }

    /**
     * With maxLimit 0, even an empty list shows the limit text and disables Add.
     */
    private fun updateLimitState(assets: List<AssetCell>) {
        val maxAssets = assetLimit.maxLimit
        binding.maxLimitText.text = getString(R.string.reached_max_allowed_health_id_asset)
        // The limit is reached at or above the maximum. For example, with max 3 and 3 assets, the
        // limit text shows and Add is disabled; with 2 it is hidden and Add is enabled.
        binding.maxLimitText.visibility =
            if (assets.size >= maxAssets) View.VISIBLE else View.GONE

        binding.addButton.isEnabled = assets.size < maxAssets
    }

}
