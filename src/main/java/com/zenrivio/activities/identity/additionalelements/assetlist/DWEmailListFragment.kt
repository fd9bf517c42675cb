/*
 * Email variant of DWTypedAssetListFragment: it supplies the email asset type, names and limit
 * message, opens DWAddEmailFragment to add an email and DWEmailBreachListFragment for a tapped
 * one. newInstance goes through the shared show, which records the container and passes the limit
 * as an argument.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import androidx.fragment.app.FragmentManager
import com.zenrivio.activities.identity.additionalelements.add.DWAddEmailFragment
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWEmailBreachListFragment
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetLimit
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/**
 * The monitored emails (an added email is verified with a code first); tap one for its breaches.
 */
class DWEmailListFragment : DWTypedAssetListFragment() {
    /**
     * This type also makes the shared list store the fetched JSON under EMAIL_LIST; no other type
     * does.
     */
    override val assetType = AssetType.EMAIL
    override val typeName = R.string.identity_protection_email
    override val limitText = R.string.reached_max_allowed_email_asset

    override fun getTitle(): String = getString(R.string.monitored_emails_title)

    override fun getAddButtonText(): String = getString(R.string.add_email)

    override fun onAddAsset() = DWAddEmailFragment.show(childFragmentManager)

    override fun showBreaches(containerId: Int, fragmentManager: FragmentManager, asset: Asset) =
        DWEmailBreachListFragment.show(containerId, fragmentManager, asset)

    companion object {
        fun newInstance(containerId: Int, fm: FragmentManager, assetLimit: AssetLimit) =
            show(DWEmailListFragment(), containerId, fm, assetLimit)
    }
}
