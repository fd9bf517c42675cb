/*
 * Shows one row per monitored identity asset type with its limits, and opens that type's list
 * screen when a row is tapped. The view model fetches the limits, and its LiveData delivers a
 * Bundle holding a status and a JSON response. A successful response is parsed, each known asset
 * type is given a fixed order and a localized title, and the sorted result goes to the adapter. A
 * failure or a null Bundle opens an error activity and finishes the host activity. The limits are
 * fetched again on resume and when the back stack pops, so counts stay current after leaving a
 * detail list.
 */
package com.zenrivio.activities.identity.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zenrivio.activities.identity.additionalelements.assetlist.DWBankAccountListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWCreditCardListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWDobListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWDriversLicenceListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWEmailListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWHealthIdListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWPassportListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWPhoneNoListFragment
import com.zenrivio.activities.identity.additionalelements.assetlist.DWSSNListFragment
import com.zenrivio.activities.identity.elements.MonitoredInfoAdapter
import com.zenrivio.dws.einstein.data.AssetLimit
import com.zenrivio.dws.einstein.data.AssetLimitResponse
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.fragment.toolkit.PopBackStackListener
import com.zenrivio.identity.einstein.network.Status
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.quavevex.suite.databinding.FragmentMonitoredInfoBinding
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * Acts as the adapter's cell listener for row taps and as a back stack listener so it can refresh
 * after a detail screen closes.
 */
class MonitoredInfoFragment : BaseIdentityFragment(), MonitoredInfoAdapter.CellListener, PopBackStackListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Set in onCreateView, so onViewCreated, onResume and onPopBackStack all depend on
     * onCreateView having run first.
     */
    private lateinit var assetViewModel: AssetViewModel
    /**
     * The RecyclerView from the binding's emailRecyclerView, which shows every asset type and not
     * just emails.
     */
    private lateinit var monitoredInfoList: RecyclerView
    private lateinit var binding: FragmentMonitoredInfoBinding

    companion object {
        private val logTag = MonitoredInfoFragment::class.java.simpleName

        fun newInstance(): MonitoredInfoFragment {
            return MonitoredInfoFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = FragmentMonitoredInfoBinding.inflate(LayoutInflater.from(context), container, false)
        setupViewModel()
        return binding.root
    }

    private fun setupViewModel() {
        // The progress shown here is hidden only at the end of handleLimitsResponse, so it stays
        // up until the first LiveData result arrives.
        showProgress(getString(R.string.please_wait))
        // Injection must come before the next line, which reads viewModelFactory; reading that
        // lateinit field first would throw.
        AndroidSupportInjection.inject(this)
        // Scoped to this fragment, so the same view model and its LiveData are kept across
        // configuration changes.
        assetViewModel = ViewModelProvider(this, viewModelFactory).get(AssetViewModel::class.java)
        // On a fresh fragment this fetch runs alongside the one in onResume.
        assetViewModel.fetchAssetLimits()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        monitoredInfoList = binding.emailRecyclerView
        monitoredInfoList.layoutManager = LinearLayoutManager(activity)
        observeLimits()
    }

    override fun onResume() {
        super.onResume()
        // Skips the refetch while the fragment is hidden, for example when it is hidden under a
        // fragment transaction.
        if (isResumed && !isHidden) {
            assetViewModel.fetchAssetLimits()
        }
    }

    private fun observeLimits() {
        // Tied to viewLifecycleOwner so the observer is removed when the view is destroyed and
        // never touches a stale binding or RecyclerView.
        assetViewModel.assetLimitsLiveData().observe(viewLifecycleOwner) {
            handleLimitsResponse(it)
        }
    }

    private fun handleLimitsResponse(it: Bundle?) {
        if(it != null) {
            // A missing status defaults to FAILURE, so only an explicit SUCCESS value reaches the
            // parsing branch.
            if (it.getString("status", Status.FAILURE.name) == Status.SUCCESS.name) {
                // Parses the JSON string under "response" with Gson into AssetLimitResponse.
                val limitResponse = Gson().fromJson(it.getString("response"), AssetLimitResponse::class.java)
                val limits = limitResponse.limits
                Logger.log(logTag, "Limits Count  " + limits?.size)
                // A new adapter is built on every emission, replacing the previous rows
                // completely.
                val adapter = MonitoredInfoAdapter(buildAssetLimits(limits as ArrayList<AssetLimit>), this)
                monitoredInfoList.adapter = adapter
            } else {
                showErrorActivity(it.getString("error_code").toString())
            }
        } else {
            // Here the Bundle is null, so the safe call yields null and toString passes the text
            // "null" as the error code.
            showErrorActivity(it?.getString("error_code").toString())
        }
        // Runs after both branches, so the progress from setupViewModel is cleared even after the
        // error activity has been started.
        hideProgress()
    }

    // Each known asset type gets a fixed display position and a localized title
    fun buildAssetLimits(data : ArrayList<AssetLimit>): ArrayList<AssetLimit> {
        // Rows are rebuilt rather than changed in place, with the sixth argument null, an order
        // from 1 to 9 and a title string.
        val limits = mutableListOf<AssetLimit>()
        data.forEach {
            // Asset types that match no branch are dropped. For example, input [SSN, EMAIL, an
            // unknown type] produces EMAIL with order 1, then SSN with order 3.
            when(it.assetType) {
                AssetType.EMAIL.value -> limits.add(
                    AssetLimit(it.isEnabled,
                        it.assetId,it.maxLimit,it.assetType,
                        it.currentCount, null,1,
                        getString(R.string.identity_protection_email)))

                AssetType.PHONE.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,2,
                    getString(R.string.identity_protection_phone_number)))

                AssetType.SSN.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,3,
                    getString(R.string.identity_protection_ssn)))

                AssetType.PASSPORT.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,4,
                    getString(R.string.identity_protection_passport)))

                AssetType.CREDIT_CARD.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,5,
                    getString(R.string.identity_protection_credit_card)))

                AssetType.DRIVER_LICENSE.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,6,
                    getString(R.string.identity_protection_dl)))

                AssetType.BANK_ACCOUNT.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,7,
                    getString(R.string.identity_protection_bank_account)))

                AssetType.HEALTH_ID.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,8,
                    getString(R.string.identity_protection_health_id)))

                AssetType.DATE_OF_BIRTH.value -> limits.add(AssetLimit(it.isEnabled,
                    it.assetId,it.maxLimit,it.assetType,
                    it.currentCount, null,9,
                    getString(R.string.identity_protection_dob)))
            }

        }
        // The comparator sorts by order, and sortedWith is stable, so entries with equal order
        // keep their input order.
        val sortedLimitsList = limits.sortedWith(AssetLimitOrderComparator())
        // Copied into an ArrayList to match the adapter's parameter type.
        val returnResult = ArrayList(sortedLimitsList)

        return returnResult
    }

    private fun showErrorActivity(errorCode: String) {
        // Extras tell the error screen the error is GENERIC, give the code, and mark the asset
        // type as ALL_BREACHES.
        val errIntent: Intent = QuaveVexIntents.IDENTITY_MONITORED_INFO_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses the error activity if it is already on top, and NO_ANIMATION
        // suppresses the transition.
        errIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errIntent.putExtra("Error_Type", "GENERIC")
        errIntent.putExtra("Error_Code", errorCode)
        errIntent.putExtra("Error_Asset_Type", AssetType.ALL_BREACHES)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Error in showcase monitored info")
        }
        startActivity(errIntent)
        // Finishes the host activity, so going back from the error screen does not return to this
        // list.
        activity?.finish()
    }

    class AssetLimitOrderComparator : Comparator<AssetLimit> {
        override fun compare(first: AssetLimit, second: AssetLimit): Int {
            // compareValues orders by the order field and ranks a null ahead of any non-null
            // value.
            return compareValues(first.order, second.order)
        }
    }

    override fun onCellClick(cell: AssetLimit) {
        // Maps the cell's raw assetType value back to the enum, and any value not listed here
        // opens the email list.
        val type = when(cell.assetType) {
            AssetType.PHONE.value -> AssetType.PHONE
            AssetType.SSN.value -> AssetType.SSN
            AssetType.DRIVER_LICENSE.value -> AssetType.DRIVER_LICENSE
            AssetType.PASSPORT.value ->  AssetType.PASSPORT
            AssetType.DATE_OF_BIRTH.value -> AssetType.DATE_OF_BIRTH
            AssetType.HEALTH_ID.value -> AssetType.HEALTH_ID
            AssetType.CREDIT_CARD.value -> AssetType.CREDIT_CARD
            AssetType.BANK_ACCOUNT.value -> AssetType.BANK_ACCOUNT
            else -> AssetType.EMAIL
        }
        navigateToDetail(type, cell)
    }

    private fun navigateToDetail(type: AssetType, limit: AssetLimit) {
        // If the fragment is detached, activity is null and the tap does nothing.
        activity?.let { act ->
            when(type) {
                // Every detail list is placed in identityOverviewContainer using the activity's
                // fragment manager, and receives the tapped AssetLimit.
                AssetType.CREDIT_CARD -> DWCreditCardListFragment.newInstance(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.PASSPORT -> DWPassportListFragment.showInContainer(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.EMAIL -> DWEmailListFragment.newInstance(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.SSN -> DWSSNListFragment.newInstance(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.PHONE -> DWPhoneNoListFragment.showInContainer(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.BANK_ACCOUNT -> DWBankAccountListFragment.showInContainer(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.DATE_OF_BIRTH -> DWDobListFragment.showInContainer(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.DRIVER_LICENSE -> DWDriversLicenceListFragment.showInContainer(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                AssetType.HEALTH_ID -> DWHealthIdListFragment.showInContainer(
                    R.id.identityOverviewContainer,act.supportFragmentManager,limit)
                else -> {}
            }
        }
    }

    override fun onPopBackStack() {
        // Refetches when a detail fragment is popped, so counts changed there appear in this list.
        assetViewModel.fetchAssetLimits()
    }
}
