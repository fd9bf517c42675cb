/*
 * Shows the user's monitored phone numbers with a breach count for each, loading them through a
 * chain of LiveData observers. A load starts from onResume or a true reload signal from the
 * activity-scoped AddAssetViewModel. It shows progress, loads breaches and waits for service
 * status. On SUCCESS it reads breach counts, fetches phone assets and maps the JSON response into
 * cells. On FAILURE it opens an error screen. The cells then drive the list, the empty message and
 * the max-limit state, and a tapped cell opens breach details for the matching asset.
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
import com.zenrivio.activities.identity.additionalelements.add.DWAddPhoneNumberFragment
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWPhoneBreachListFragment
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

class DWPhoneNoListFragment : DWBaseAssetListFragment(), AssetListContract.AssetCellListener {
    private val dwDataMapper by lazy { DataMapper() }
    private lateinit var phoneAssets: List<Asset>

    private lateinit var assetLimit: AssetLimit

    /**
     * Filled in loadBreachData and read by assetResponseObserver when the asset response arrives.
     * Keys are phone values, so a value mapped to 2 gives its cell a count of 2, and an absent
     * value gives 0.
     */
    private var breachCounts: HashMap<String, Int> = HashMap()
    /**
     * The observers are held as fields so that repeated load calls observe with the same
     * instances; LiveData ignores a second observe of the same observer with the same
     * viewLifecycleOwner.
     */
    private val serviceStatusObserver = Observer<DWMServiceStatus?> { onStatusChanged(it) }
    private val recentBreachesObserver = Observer<Any?> { onAssetsLoaded() }
    private val assetResponseObserver = Observer<Bundle> { onBreachResponse(breachCounts, it) }

    private val sharedViewModel: AddAssetViewModel by lazy {
        ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The non-null assertion requires the "kAssetLimit" argument that showInContainer puts in;
        // the fragment throws without it.
        assetLimit = arguments?.getParcelable<AssetLimit>("kAssetLimit")!!
        // Bound to viewLifecycleOwner so the subscription ends with the view; only a true value
        // starts a reload.
        sharedViewModel.reloadAssets.observe(viewLifecycleOwner, { onLoadingRequested(it) })
        return view
    }

    private fun onLoadingRequested(loading: Boolean) {
        if (loading) {
            loadPhoneNumbers()
        }
    }


    override fun onResume() {
        super.onResume()
        setListener(this, true)
        // With no assets counted or loaded here, nothing is fetched; only the empty message shows.
        if (assetLimit.currentCount == 0 && (!::phoneAssets.isInitialized || phoneAssets.isEmpty())) {
            showNoAssetsMessage()
        } else {
            loadPhoneNumbers()
        }
    }

    override fun getAddButtonText(): String = getString(R.string.add_phone_number)

    override fun onAddAsset() {
        DWAddPhoneNumberFragment.show(childFragmentManager)
    }

    override fun getTitle(): String = getString(R.string.monitored_phone_number)

    /**Loads phone number list**/
    private fun loadPhoneNumbers() {
        val progressMessage = getString(R.string.please_wait)

        showProgress(progressMessage)

        // The load is started before observing, and status changes then drive the rest of the
        // chain.
        breachViewModel.loadBreaches()
        breachViewModel.serviceStatus.observe(viewLifecycleOwner, serviceStatusObserver)
    }

    private fun onStatusChanged(status: DWMServiceStatus?) {
        when (status) {
            // Only SUCCESS and FAILURE are handled; null or any other status leaves the progress
            // shown and waits for the next change.
            DWMServiceStatus.SUCCESS -> loadBreachList()
            DWMServiceStatus.FAILURE -> {
                val errorCode = IdentityStorage.getInstance(context).breachErrorCode
                showError(errorCode)
            }
            else -> {
            }
        }

    }

    private fun loadBreachList() {
        breachViewModel.recentBreaches.observe(viewLifecycleOwner, recentBreachesObserver)
    }

    private fun onAssetsLoaded() {
        val breaches = breachViewModel.getBreachCounts()

        loadBreachData(breaches)
    }

    private fun loadBreachData(breaches: HashMap<String, Int>) {
        assetViewModel.fetchAssets(true, AssetType.PHONE)
        // Stored before observing so the asset response observer, which reads the field when
        // called, sees these counts.
        breachCounts = breaches
        assetViewModel.assetResponse.observe(viewLifecycleOwner, assetResponseObserver)
    }

    private fun onBreachResponse(breaches: HashMap<String, Int>, bundle: Bundle) {
        hideProgress()

        val dataMapper = dwDataMapper
        if (dataMapper.isSuccess(bundle)) {
            val response = bundle.getString("response")
            // After this, phoneAssets is initialized, so a later onResume loads again even when
            // the limit's currentCount is 0.
            phoneAssets = Gson().fromJson(response, AssetResponse::class.java).assets

            // An asset whose monitored flag is null counts as unmonitored. The country code gets a
            // plus prefix, so "1" becomes "+1". Each asset must have a phone with a non-null
            // country code, or the assertion throws.
            val assets = phoneAssets.map { item ->
                AssetCell(
                        item.id,
                        item.status.monitored ?: false,
                        item.value,
                        AssetType.PHONE,
                        breaches[item.value] ?: 0,
                        "+" + item.phone?.countryCode!!
                )
            }
            updateAssets(assets)
            updateEmptyView(assets)
            updateLimitState(assets)
        } else {
            // On failure the toast shows the whole bundle's text, and the list stays as it was.
            Toast.makeText(requireContext(), "Failed: $bundle", Toast.LENGTH_SHORT).show()
        }

        hideProgress()
    }

    override fun onItemClick(cell: AssetCell) {
        // Cells only exist after phoneAssets is set, so clicks read a loaded list. The first asset
        // whose value equals the cell's value is used, and null is passed on when none matches.
        val asset = phoneAssets.firstOrNull { it.value == cell.value }
        showBreachDetails(asset)
    }

    private fun showBreachDetails(asset: Asset?) {
        // Skipped when the fragment is detached. The details replace content in this fragment's
        // own container id.
        activity?.let { activity ->
            DWPhoneBreachListFragment.show(id, activity.supportFragmentManager, asset)
        }
    }

    companion object {
        /**
         * Kept on the companion, so every instance shares it and the last show() call sets it.
         */
        private var containerId: Int = 0
        private val TAG: String = DWPhoneNoListFragment::class.java.simpleName
        /**
         * Replaces whatever the container holds and adds the transaction to the back stack under
         * the class's simple name.
         */
        fun showInContainer(containerId: Int, fragmentManager: FragmentManager, assetLimit: AssetLimit) {
            Companion.containerId = containerId
            val fragment = DWPhoneNoListFragment()
            val args = Bundle()
            args.putParcelable("kAssetLimit", assetLimit)
            fragment.arguments = args
            fragmentManager.beginTransaction()
                    .replace(containerId, fragment)
                    .addToBackStack(TAG)
                    .commit()
        }
    }

    private fun showNoAssetsMessage() {
        val binding = binding
        binding.emptyAssetsText.visibility = View.VISIBLE
        val message = R.string.no_assets_added_msg
        // Locale.ROOT keeps the lowercasing independent of the device locale, for example Turkish
        // dotted-i rules.
        val identity = getString(R.string.identity_protection_phone_number).lowercase(Locale.ROOT)
        binding.emptyAssetsText.text = getString(message, identity)
    }

    private fun updateEmptyView(list: List<AssetCell>) {
        Logger.debug(TAG, "Asset Size: ${list.size}")
        val binding = binding

        // A non-empty list only hides the message; an empty one shows the same text that
        // showNoAssetsMessage sets.
        if (list.isNotEmpty()) {
            binding.emptyAssetsText.visibility = View.GONE
            return
        }

        val message = R.string.no_assets_added_msg
        val identity = getString(R.string.identity_protection_phone_number).lowercase(Locale.ROOT)
        binding.emptyAssetsText.text = getString(message, identity)
        binding.emptyAssetsText.visibility = View.VISIBLE

    }

    private fun updateLimitState(list: List<AssetCell>) {
        val maxAsset = assetLimit.maxLimit
        val binding = binding

        // The text is set every time, and visibility alone decides whether it shows.
        binding.maxLimitText.text = getString(R.string.reached_max_allowed_asset_phone)

        // Reaching or exceeding the limit counts: maxCount 3 with 3 numbers shows the limit text and
        // disables the add button.
        binding.maxLimitText.visibility = if (list.size >= maxAsset) View.VISIBLE else View.GONE

        // A maxLimit of 0 keeps the button disabled even with an empty list, since 0 < 0 is false.
        binding.addButton.isEnabled = list.size < maxAsset
    }

    private fun showError(errorCode: String) {
        val errorScreenIntent = QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top instead of stacking another
        // one.
        errorScreenIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errorScreenIntent.putExtra("Error_Type", "GENERIC")
        // The error code is the one stored in IdentityStorage by the breach load, read when
        // FAILURE arrives.
        errorScreenIntent.putExtra("Error_Code", errorCode)
        errorScreenIntent.putExtra("Error_Asset_Type", AssetType.PHONE)
        Logger.debug(TAG, "Error is monitored list api, show error screen")
        startActivity(errorScreenIntent)
    }
}
