/*
 * Shows the user's monitored credit cards by chaining three asynchronous steps: a service status
 * check, then loading recent breaches, then fetching credit card assets. Each step observes a
 * LiveData and starts the next step when it succeeds. The asset limit comes from the fragment
 * arguments, and a shared activity-scoped view model can restart the chain. Fetched assets become
 * cells carrying per-card breach counts, and the limit state gates the add button. Tapping a cell
 * opens the breach list for the matching asset, while a service failure opens an error activity
 * instead.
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
import com.zenrivio.activities.identity.additionalelements.add.DWAddCreditCardFragment
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWCreditCardBreachList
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

class DWCreditCardListFragment : DWBaseAssetListFragment(), AssetListContract.AssetCellListener {

    /**
     * Read from the arguments in onCreateView, then used by onResume to decide whether to fetch
     * and by updateLimitState for the cap.
     */
    private lateinit var assetLimit: AssetLimit
    private lateinit var sharedViewModel: AddAssetViewModel
    private val dwDataMapper: DataMapper by lazy { DataMapper() }
    /**
     * Assigned only after a successful asset fetch, which is why onResume checks isInitialized
     * before reading it.
     */
    private lateinit var creditCardAssets: List<Asset>
    private var breaches: List<BreachInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs in onCreate so injected members are ready before onCreateView uses the
        // view models.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The !! throws if the arguments or the key are absent; newInstance always supplies both.
        assetLimit = arguments?.getParcelable<AssetLimit>("kAssetLimit")!!

        // Scoped to the host activity, so any fragment that gets AddAssetViewModel from the same
        // activity shares reloadAssets with this one.
        sharedViewModel = ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java)

        // Bound to the view lifecycle so the observer is dropped with the view; a false value is
        // ignored.
        sharedViewModel.reloadAssets.observe(viewLifecycleOwner, { shouldFetchCreditCardList ->
            run {
                if (shouldFetchCreditCardList) fetchServiceStatus()
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()
        // When e() is zero and no cards were loaded here, no fetch runs and only the empty message shows.
        if (assetLimit.currentCount != 0 || (::creditCardAssets.isInitialized && creditCardAssets.isNotEmpty())) {
            fetchServiceStatus()
        } else {
            showNoAssetsMessage()
        }

        // Registered on every resume so clicks on cells reach onItemClick.
        this.setListener(this)
    }

    override fun getAddButtonText(): String {
        return getString(R.string.add_credit_card)
    }

    override fun getTitle(): String {
        return getString(R.string.monitored_credit_cards_title)
    }

    override fun onAddAsset() {
        DWAddCreditCardFragment.show(childFragmentManager)
    }

    override fun onItemClick(cell: AssetCell) {
        // Matches by card value rather than id and takes the first hit; with no match, null is
        // passed on to the breach list.
        val checkedAsset = creditCardAssets.find { asset ->
            asset.value == cell.value
        }
        openBreachList(checkedAsset)
    }

    private fun openBreachList(asset: Asset?) {
        // Passes this fragment's own id as the container, and does nothing if the fragment is no
        // longer attached to an activity.
        activity?.let { DWCreditCardBreachList.showInContainer(id, it.supportFragmentManager, asset) }
    }

    private fun fetchServiceStatus() {
        showProgress(getString(R.string.please_wait))
        breachViewModel.loadBreaches()
        // Old observers are removed before observing again, so repeated reloads don't stack
        // observers that would each call loadBreaches.
        breachViewModel.serviceStatus.removeObservers(viewLifecycleOwner)
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, Observer { serviceStatus ->
            when (serviceStatus) {
                DWMServiceStatus.SUCCESS -> {
                    loadBreaches()
                }
                DWMServiceStatus.FAILURE -> {
                    showBreachError(IdentityStorage.getInstance(context).breachErrorCode)
                }
                else -> {
                }
            }
        })
    }

    private fun loadBreaches() {
        // Same remove-then-observe pattern, so each delivery triggers exactly one asset fetch.
        breachViewModel.recentBreaches.removeObservers(viewLifecycleOwner)
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, Observer { breachList ->
            breaches = breachList
            // The breach counts are keyed by card value, and fetchCreditCardAssets looks them up
            // that way.
            fetchCreditCardAssets(breachViewModel.getBreachCounts())
        })
    }

    private fun fetchCreditCardAssets(breachInfo: HashMap<String, Int>) {
        // The request starts before the observer is attached; LiveData still delivers the latest
        // value once the observer is added.
        assetViewModel.fetchAssets(isRefresh = true, assetType = AssetType.CREDIT_CARD)
        assetViewModel.assetResponse.removeObservers(viewLifecycleOwner)
        assetViewModel.assetResponse.observe(viewLifecycleOwner, { dataBundle: Bundle ->
            if (dwDataMapper.isSuccess(dataBundle)) {
                val response = dataBundle.getString("response")
                val assetResponseModel = Gson().fromJson(response, AssetResponse::class.java)
                creditCardAssets = assetResponseModel.assets
                val assets = creditCardAssets.map { asset ->
                    AssetCell(asset.id, asset.status.monitored ?: false, asset.value, AssetType.CREDIT_CARD, breachInfo[asset.value] ?: 0)
                }
                this.updateAssets(assets)
                updateEmptyState(assets)
                updateLimitState(assets)
            } else {
                // The toast shows the raw bundle; hideProgress below runs on both the success and
                // the failure path.
                Toast.makeText(requireContext(), "Failed: $dataBundle", Toast.LENGTH_SHORT).show()
            }
            hideProgress()
        })
    }

    private fun showNoAssetsMessage() {
        binding.emptyAssetsText.visibility = View.VISIBLE
        // The asset name is lowercased with Locale.ROOT so the result does not depend on the
        // device locale.
        binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, getString(R.string.identity_protection_credit_card).lowercase(Locale.ROOT))
    }

    private fun updateEmptyState(assets: List<AssetCell>) {
        if (assets.isNotEmpty()) {
            binding.emptyAssetsText.visibility = View.GONE
        } else {
            binding.emptyAssetsText.text = getString(R.string.no_assets_added_msg, getString(R.string.identity_protection_credit_card).lowercase(Locale.ROOT))
            binding.emptyAssetsText.visibility = View.VISIBLE
        }
    }

    private fun updateLimitState(assetList: List<AssetCell>) {
        val allowedAssets = assetLimit.maxLimit
        binding.maxLimitText.text = getString(R.string.reached_max_allowed_cc_asset)
        // Reaching or exceeding the limit counts. With c() of 3, three cards show the limit note and disable
        // the add button; two cards keep it enabled.
        binding.maxLimitText.visibility = if (assetList.size >= allowedAssets) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The button is enabled only strictly below the limit, which mirrors the visibility test
        // above.
        binding.addButton.isEnabled = assetList.size < allowedAssets
    }

    private fun showBreachError(errorCode: String) {
        val i = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top, which avoids stacking
        // duplicate error screens.
        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        i.putExtra("breach_error_code", errorCode)
        Logger.log(logTag, "Error is monitored list api, show error screen")
        startActivity(i)
    }

    companion object {
        private val logTag = DWCreditCardListFragment::class.java.simpleName
        /**
         * Shared by all instances; newInstance sets it, so the latest call wins.
         */
        private var containerId: Int = 0

        /**
         * Returns nothing; it commits the replace transaction itself and adds it to the back stack
         * under the class name, so Back returns to the previous content.
         */
        fun newInstance(containerId: Int, fm: FragmentManager, assetLimit: AssetLimit) {
            this.containerId = containerId
            val fragment = DWCreditCardListFragment()
            val args = Bundle()
            args.putParcelable("kAssetLimit", assetLimit)
            fragment.arguments = args
            fm.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(logTag)
                .commit()
        }
    }
}
