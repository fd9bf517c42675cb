/*
 * Shows the user's monitored passports, each with a breach count, and enforces a maximum passport
 * count taken from its arguments. On resume it either shows an empty message or starts a chain:
 * load breaches, wait for a successful service status, observe recent breaches, then fetch
 * passport assets and turn each into a cell. A view model scoped to the activity can start the
 * same chain again by emitting true on its reload flag. Tapping a cell opens the breach list for
 * the matching asset, and the add button opens the add-passport dialog.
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
import com.zenrivio.activities.identity.additionalelements.add.DWAddPassportFragment
import com.zenrivio.activities.identity.additionalelements.add.AddAssetViewModel
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWPassportBreachListFragment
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

class DWPassportListFragment: DWBaseAssetListFragment(), AssetListContract.AssetCellListener {

    private lateinit var passportAssetList : List<Asset>
    private lateinit var assetLimit: AssetLimit
    private val dwDataMapper by lazy { DataMapper() }
    private lateinit var passportAssetSharedViewModel: AddAssetViewModel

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
        // The fragment needs its limit argument, so it must be built through showInContainer;
        // without that argument this line throws.
        assetLimit = arguments?.getParcelable(KEY_ASSET_LIMIT)!!
        // Because the view model is scoped to the activity, other fragments of that activity share
        // this instance and can trigger a reload here.
        passportAssetSharedViewModel = ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java)

        // Only a true value starts a refresh; false emissions are ignored.
        passportAssetSharedViewModel.reloadAssets.observe(viewLifecycleOwner){ refreshRequested ->
            if(refreshRequested)
                refreshStatus()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        setListener(this)
        // With a limit count of zero and nothing loaded here, only the empty message is shown, and no
        // refresh or asset load is started.
        if (assetLimit.currentCount == 0 && (!::passportAssetList.isInitialized || passportAssetList.isEmpty())) {
            showEmptyMessage()
        } else {
            refreshStatus()
        }
    }

    override fun getAddButtonText(): String {
        return getString(R.string.passport_title)
    }

    override fun onAddAsset() {
        DWAddPassportFragment.show(childFragmentManager)
    }

    private fun refreshStatus(){
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        // Removing earlier observers first keeps repeated refreshes from stacking observers, which
        // would otherwise run loadAssetList once per stacked observer on each status change.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) { status ->
            when (status) {
                DWMServiceStatus.SUCCESS -> {
                    loadAssetList()
                }
                DWMServiceStatus.FAILURE -> {
                    // On failure the user leaves the list for the error screen, using the breach
                    // error code read from identity storage; any other status leaves the progress
                    // indicator showing.
                    showErrorScreen(IdentityStorage.getInstance(context).breachErrorCode)
                }
                else -> {
                    //nothing to do
                }
            }

        }
    }
    private fun loadAssetList() {
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        // The emitted list is not read; each emission fetches assets using the breach count map
        // from the breach view model.
        breachViewModel.recentBreaches.observe(viewLifecycleOwner) { assetList ->
            fetchBreaches(breachViewModel.getBreachCounts())
        }
    }

    private fun fetchBreaches(breaches : HashMap<String, Int>) {
        // The fetch starts before the observer is attached, and the old observer is removed so
        // each result is handled once.
        assetViewModel.fetchAssets(true,AssetType.PASSPORT)
        assetViewModel.assetResponse.removeObservers(viewLifecycleOwner)
        assetViewModel.assetResponse.observe(viewLifecycleOwner) { result ->
            hideProgress()
            if (dwDataMapper.isSuccess(result)) {
                // The asset payload arrives as a JSON string under the response key and is parsed
                // with Gson into an AssetResponse.
                val json = result.getString("response")
                val assetResponse = Gson().fromJson<AssetResponse>(json, AssetResponse::class.java)
                passportAssetList = assetResponse.assets
                // A null monitored flag counts as false, and a key missing from the count map
                // gives zero; with counts holding 2 for key A, asset A gets 2 and any other asset
                // gets 0.
                val list = passportAssetList.map { asset -> AssetCell(asset.id, asset.status.monitored ?: false, asset.key, AssetType.PASSPORT, breaches.get(asset.key) ?: 0) }
                updateAssets(list)
                updateEmptyState(list)
                updateLimitState(list)
            } else {
                // Failure only shows a short toast with the raw result, and the current list is
                // left as it was.
                Toast.makeText(requireContext(), "Failed: $result", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateEmptyState(list: List<AssetCell>) {
        Logger.log(TAG, "Asset Size: ${list.size}")
        val binding = binding!!
        if (list.isNotEmpty()) {
            binding.emptyAssetsText.visibility = View.GONE
        } else {
            binding.emptyAssetsText.text = getString(
                R.string.no_assets_added_msg,
                getString(R.string.identity_protection_passport).lowercase(Locale.ROOT)
            )
            binding.emptyAssetsText.visibility = View.VISIBLE
        }
    }

    private fun updateLimitState(list: List<AssetCell>) {
        val maxAllowed = assetLimit.maxLimit
        binding!!.maxLimitText.text = getString(R.string.reached_max_allowed_asset_passport)
        // The limit text and the disabled add button apply when the count reaches max or exceeds it.
        // For example, with max 3, the third passport hides adding.
        binding!!.maxLimitText.visibility = if (list.size >= maxAllowed) View.VISIBLE else View.GONE
        // The add button is enabled only while the passport count stays below the maximum.
        binding!!.addButton.isEnabled = list.size < maxAllowed
    }

    override fun getTitle(): String {
        return getString(R.string.monitored_passports)
    }

    private fun showEmptyMessage() {
        // Sets the same text as the empty branch of updateEmptyState but leaves the limit text and
        // add button untouched.
        val binding = binding!!
        binding.emptyAssetsText.visibility = View.VISIBLE
        binding.emptyAssetsText.text = getString(
            R.string.no_assets_added_msg,
            getString(R.string.identity_protection_passport).lowercase(Locale.ROOT)
        )
    }

    override fun onItemClick(cell: AssetCell) {
        // Cells are matched to assets by key; when none matches, null is passed on to the breach
        // list.
        val asset = passportAssetList.firstOrNull { asset -> asset.key == cell.value }
        showBreachList(asset)
    }

    private fun showBreachList(asset: Asset?) {
        activity?.let {
            // The breach list is shown in this fragment's own container id through the activity's
            // fragment manager.
            DWPassportBreachListFragment.show(id, it.supportFragmentManager, asset)
        }
    }

    private fun showErrorScreen(errorCode:String){
        val intent = QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity when it is already on top, and NO_ANIMATION
        // suppresses the transition.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("Error_Type","GENERIC")
        intent.putExtra("Error_Code",errorCode)
        intent.putExtra("Error_Asset_Type",AssetType.PASSPORT)
        Logger.log(TAG, "Error is monitored list api, show error screen")
        startActivity(intent)
    }
    companion object {

        private val TAG = DWPassportListFragment::class.java.simpleName
        /**
         * Held in the companion so every instance shares it; the most recent showInContainer call
         * sets it.
         */
        private var containerId: Int = 0

        fun showInContainer(id: Int, fm: FragmentManager, assetLimit: AssetLimit) {
            containerId = id
            val fragment = DWPassportListFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_ASSET_LIMIT, assetLimit)
            fragment.arguments = bundle
            // Replacing the fragment and adding the transaction to the back stack under TAG lets
            // Back return to the previous fragment in that container.
            fm.beginTransaction().replace(id, fragment).addToBackStack(TAG).commit()
        }
    }

}
