package com.zenrivio.activities.identity.additionalelements.assetlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenrivio.activities.identity.additionalelements.add.AddAssetViewModel
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetLimit
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.identity.data.AssetCell
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection
import java.util.Locale

/**
 * The monitored items of one type with their breach counts (the limit handed in under
 * KEY_ASSET_LIMIT): add one up to the limit, tap one for its breaches.
 */
abstract class DWTypedAssetListFragment : DWBaseAssetListFragment(), AssetListContract.AssetCellListener {

    abstract val assetType: AssetType
    abstract val typeName: Int
    abstract val limitText: Int

    /** Opens the breaches of one item in the container the list was shown in (none by default). */
    open fun showBreaches(containerId: Int, fragmentManager: FragmentManager, asset: Asset) {}

    private lateinit var assetLimit: AssetLimit
    private var assets: List<Asset> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        assetLimit = requireArguments().getParcelable(KEY_ASSET_LIMIT)!!
        setListener(this)
        ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java).reloadAssets
            .observe(viewLifecycleOwner) { if (it) load() }
        return view
    }

    override fun onResume() {
        super.onResume()
        if (assetLimit.currentCount == 0 && assets.isEmpty()) showItems(emptyList()) else load()
    }

    private fun load() {
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner) { status ->
            if (status == DWMServiceStatus.SUCCESS || status == DWMServiceStatus.FAILURE) {
                assetViewModel.fetchAssets(true, assetType)
            }
        }
        assetViewModel.assetResponse.removeObservers(viewLifecycleOwner)
        assetViewModel.assetResponse.observe(viewLifecycleOwner) { bundle ->
            hideProgress()
            if (DataMapper().isSuccess(bundle)) {
                assets = Gson().fromJson(bundle.getString("response"), AssetResponse::class.java).assets
                // The email list is kept for the change-primary-email dialog, which reads it.
                if (assetType == AssetType.EMAIL) IdentityPreferences.putString(context, "EMAIL_LIST", bundle.getString("response"))
                val counts = breachViewModel.getBreachCounts()
                showItems(assets.map { AssetCell(it.id, it.status.monitored ?: false, it.key, assetType,
                    counts[it.key] ?: 0) })
            }
        }
    }

    private fun showItems(cells: List<AssetCell>) {
        updateAssets(cells)
        binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg,
            getString(typeName).lowercase(Locale.ROOT))
        binding.emptyAssetsText.visibility = if (cells.isEmpty()) View.VISIBLE else View.GONE
        binding.maxLimitText.text = getString(limitText)
        binding.maxLimitText.visibility = if (cells.size >= assetLimit.maxLimit) View.VISIBLE else View.GONE
        binding.addButton.isEnabled = cells.size < assetLimit.maxLimit
    }

    override fun onItemClick(cell: AssetCell) {
        val asset = assets.firstOrNull { it.id == cell.id } ?: return
        showBreaches(id, requireActivity().supportFragmentManager, asset)
    }

    companion object {
        private val containerIds = HashMap<Class<*>, Int>()

        /** Shows list in containerId (with the breaches it opens) with the type's limit. */
        fun show(list: DWTypedAssetListFragment, containerId: Int, fm: FragmentManager, assetLimit: AssetLimit) {
            containerIds[list.javaClass] = containerId
            list.arguments = Bundle().apply { putParcelable(KEY_ASSET_LIMIT, assetLimit) }
            fm.beginTransaction().replace(containerId, list).addToBackStack(list.javaClass.simpleName).commit()
        }
    }
}
