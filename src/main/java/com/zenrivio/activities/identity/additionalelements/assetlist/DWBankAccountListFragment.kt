/*
 * Shows the user's monitored bank accounts as a list of cells, each with a breach count, inside a
 * fragment container. Loading is a chain of LiveData callbacks: resume asks the breach view model
 * to load, a SUCCESS status triggers observing recent breaches, those breach counts are stored,
 * and then assets are fetched and their JSON response is mapped into cells. After each response
 * the list, the empty message and the add-limit state are refreshed together. A shared
 * activity-scoped view model can ask for a reload after an account is added, which restarts the
 * same chain.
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
import com.zenrivio.activities.identity.additionalelements.add.AddAssetViewModel
import com.zenrivio.activities.identity.additionalelements.add.DWAddBankAccountFragment
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWBankAccountBreachListFragment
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
import java.io.Serializable
import java.util.Locale

class DWBankAccountListFragment : DWBaseAssetListFragment(),
    AssetListContract.AssetCellListener {

    private val dwDataMapper: DataMapper by lazy { DataMapper() }

    private var latestBreaches: HashMap<String, Int> = HashMap()
    /**
     * Observers are kept as fields so that repeated observe calls with the same owner reuse one
     * instance, which LiveData ignores instead of stacking duplicate callbacks on each resume or
     * reload.
     */
    private val serviceStatusObserver = Observer<DWMServiceStatus> { onServiceStatusChanged(it) }
    private val recentBreachesObserver = Observer<Any?> { onBreachesLoaded() }
    /**
     * The lambda reads latestBreaches when it runs, so it sees the map most recently stored by
     * loadAssets rather than the empty map present at construction.
     */
    private val assetResponseObserver = Observer<Bundle> { onAssetsResponse(latestBreaches, it) }


    private lateinit var bankAccountAssets: List<Asset>
    private lateinit var bankAccountAssetSharedViewModel: AddAssetViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    private lateinit var assetLimit: AssetLimit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Throws if the arguments or the "kAssetLimit" entry are missing; showInContainer always
        // supplies them.
        assetLimit = arguments?.getParcelable<AssetLimit>("kAssetLimit")!!

        // Scoped to the activity so the add-account screen and this list share one instance and
        // its reload signal.
        bankAccountAssetSharedViewModel =
            ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java)
        bankAccountAssetSharedViewModel.reloadAssets.observe(viewLifecycleOwner, Observer {
            onReloadRequested(it)
        })
        return rootView
    }

    /**
     * A false value is ignored; only true restarts the breach and asset loading chain.
     */
    private fun onReloadRequested(reload: Boolean) {
        if (reload) {
            requestBreachStatus()
        }

    }

    /**
     * This runs on every resume. A zero count from the arguments, with no items loaded here since,
     * shows only the empty message and skips all fetching.
     */
    override fun onResume() {
        super.onResume()
        setListener(this)
        if (assetLimit.currentCount == 0 && (!::bankAccountAssets.isInitialized || bankAccountAssets.isEmpty())) {
            showNoAssetsMessage()
        } else {
            requestBreachStatus()
        }
    }

    override fun getAddButtonText() = getString(R.string.add_bank_account)

    override fun onAddAsset() {
        DWAddBankAccountFragment.show(childFragmentManager)
    }

    override fun onItemClick(cell: AssetCell) {
        // Matches by displayed value and takes the first hit; with no match the breach list is
        // opened with a null asset. This needs bankAccountAssets to have been set by an earlier
        // asset response.
        val asset: Asset? = bankAccountAssets.firstOrNull { item -> cell.value == item.value }
        openBreachList(asset)
    }


    /**
     * Progress stays visible until onAssetsResponse hides it.
     */
    private fun requestBreachStatus() {
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, serviceStatusObserver)
    }

    private fun onServiceStatusChanged(it: DWMServiceStatus?) {
        // Any other status, including null, is ignored, so progress keeps showing until SUCCESS or
        // FAILURE arrives.
        when (it) {
            DWMServiceStatus.SUCCESS -> {
                observeAssets()
            }
            DWMServiceStatus.FAILURE -> {
                // The error code comes from identity storage rather than from the status value.
                val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                showBreachError(errorCode)
            }
            else -> {}
        }
    }

    private fun observeAssets() {
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, recentBreachesObserver)
    }

    private fun onBreachesLoaded() {
        loadAssets(breachViewModel.getBreachCounts())
    }

    private fun loadAssets(breaches: HashMap<String, Int>) {
        // Stored in a field because the asset response arrives later through a separate observer.
        latestBreaches = breaches
        assetViewModel.fetchAssets(true, AssetType.BANK_ACCOUNT)

        assetViewModel.assetResponse.observe(viewLifecycleOwner, assetResponseObserver)
    }

    private fun onAssetsResponse(breaches: HashMap<String, Int>, it: Bundle) {
        hideProgress()
        if (dwDataMapper.isSuccess(it)) {
            val response = it.getString("response")
            bankAccountAssets = Gson().fromJson(
                response,
                AssetResponse::class.java
            ).assets

            // Each cell takes its breach count from the map keyed by asset value. With breaches
            // {"X": 2}, an asset valued "X" shows 2 and every other asset shows 0.
            val assetCellList = bankAccountAssets.map { asset ->

                AssetCell(
                    asset.id,
                    asset.status.verified ?: false,
                    asset.value,
                    AssetType.BANK_ACCOUNT,
                    breaches[asset.value] ?: 0
                )
            }

            updateAssets(assetCellList)
            updateEmptyState(assetCellList)
            // The limit applies at or above the maximum. With max 3, three assets show the warning
            // and disable Add, while two hide it and enable Add.
            updateAssetLimitState(assetCellList)
        } else {
            // On failure the list, empty state and limit state keep their previous contents; only
            // a toast showing the bundle appears.
            Toast.makeText(
                requireContext(),
                "Failed: $it",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openBreachList(asset: Asset?) {
        // Does nothing if the fragment is detached. The fragment's own id, which is the container
        // view id when it was added with replace, is used so the breach list takes this list's
        // place.
        activity?.let {
            DWBankAccountBreachListFragment.showInContainer(
                id,
                it.supportFragmentManager,
                asset
            )
        }
    }

    override fun getTitle(): String = getString(R.string.bank_account_monitored_title)


    private fun showNoAssetsMessage() {
        binding.emptyAssetsText.setVisibility(View.VISIBLE)

        // Lowercasing with Locale.ROOT keeps the inserted asset name independent of the device
        // locale.
        val text = getString(R.string.no_assets_added_msg,
            getString(R.string.identity_protection_bank_account).lowercase(Locale.ROOT))
        binding.emptyAssetsText.setText(text)
    }

    private fun updateEmptyState(assetList: List<AssetCell>) {
        Logger.log(logTag, "Asset Size: ${assetList.size}")
        val preferenceContent = binding

        if (assetList.isNotEmpty()) {
            preferenceContent.emptyAssetsText.visibility = View.GONE
        } else {
            // Same message as showNoAssetsMessage, used when a fetched response contains no
            // assets.
            val text = getString(R.string.no_assets_added_msg,
                getString(R.string.identity_protection_bank_account).lowercase(Locale.ROOT))
            preferenceContent.emptyAssetsText.setText(text)
            preferenceContent.emptyAssetsText.visibility = View.VISIBLE
        }
    }

    private fun updateAssetLimitState(assetList: List<AssetCell>) {
        // A maxLimit of 0 or less makes every list count as at the limit, so Add stays disabled.
        val max = assetLimit.maxLimit
        val preferenceContent = binding

        val warningText = getString(R.string.reached_max_allowed_bank_account_asset)
        preferenceContent.maxLimitText.text = warningText
        preferenceContent.maxLimitText.visibility =
            if (assetList.size >= max) View.VISIBLE else View.GONE

        preferenceContent.addButton.isEnabled = (assetList.size < max)
    }

    private fun showBreachError(errorCode: String) {
        val intent =
            QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error screen if it is already on top, so repeated failures do not
        // stack copies.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("Error_Type", "GENERIC")
        intent.putExtra("Error_Code", errorCode)
        // The cast selects the Serializable overload of putExtra for the enum.
        intent.putExtra("Error_Asset_Type", AssetType.BANK_ACCOUNT as Serializable)
        Logger.log(logTag, "Error is monitored list api, show error screen")
        startActivity(intent)
    }

    companion object {

        /**
         * This value lives in the companion, so all instances share it. The last show() call wins.
         */
        private var containerId: Int = 0

        /**
         * Used both as the log tag and as the back stack entry name.
         */
        private val logTag = DWBankAccountListFragment::class.java.simpleName


        fun showInContainer(containerId: Int, fm: FragmentManager, assetLimit: AssetLimit) {
            this.containerId = containerId
            val fragment = DWBankAccountListFragment()

            // Pass the asset limit to the fragment
            with(Bundle()) {
                putParcelable("kAssetLimit", assetLimit)
                fragment.arguments = this
            }

            // Adding to the back stack lets Back return to whatever the container showed before
            // this list.
            fm.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(logTag)
                .commit()
        }
    }

}
