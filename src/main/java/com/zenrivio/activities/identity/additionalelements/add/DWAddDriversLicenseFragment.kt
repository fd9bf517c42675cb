/*
 * Plugs the driver's licence type and its title into the shared add dialog; the companion opens a
 * new dialog instance.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a driver's licence number to the monitored items. */
class DWAddDriversLicenseFragment : DWAddItemFragment() {
    override val assetType = AssetType.DRIVER_LICENSE
    override val titleRes = R.string.dl_add

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // Tagged with the simple class name, so the fragment manager can find the open dialog
            // by that tag.
            DWAddDriversLicenseFragment().show(fragmentManager, DWAddDriversLicenseFragment::class.java.simpleName)
        }
    }
}
