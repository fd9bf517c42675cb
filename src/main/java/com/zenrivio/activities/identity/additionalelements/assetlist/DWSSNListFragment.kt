/*
 * SSN variant of DWTypedAssetListFragment: it supplies the SSN asset type, names and limit
 * message, opens DWAddSSNFragment to add a number and DWSSNBreachListFragment for a tapped one.
 * newInstance goes through the shared show, which records the container id and passes the limit as
 * an argument.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import androidx.fragment.app.FragmentManager
import com.zenrivio.activities.identity.additionalelements.add.DWAddSSNFragment
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWSSNBreachListFragment
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetLimit
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** The monitored social security numbers. */
class DWSSNListFragment : DWTypedAssetListFragment() {
    override val assetType = AssetType.SSN
    override val typeName = R.string.identity_protection_ssn
    override val limitText = R.string.reached_max_allowed_ssn_asset

    override fun getTitle(): String = getString(R.string.monitored_ssn_title)

    override fun getAddButtonText(): String = getString(R.string.add_ssn)

    /**
     * Uses childFragmentManager, so the add dialog is owned by this list fragment.
     */
    override fun onAddAsset() = DWAddSSNFragment.show(childFragmentManager)

    override fun showBreaches(containerId: Int, fragmentManager: FragmentManager, asset: Asset) =
        DWSSNBreachListFragment.show(containerId, fragmentManager, asset)

    companion object {
        fun newInstance(containerId: Int, fm: FragmentManager, assetLimit: AssetLimit) =
            show(DWSSNListFragment(), containerId, fm, assetLimit)
    }
}
