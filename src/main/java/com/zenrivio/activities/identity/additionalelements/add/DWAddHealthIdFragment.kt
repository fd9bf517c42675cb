/*
 * Plugs the health id type and its title into the shared add dialog; the companion opens a new
 * dialog instance.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a health id to the monitored items. */
class DWAddHealthIdFragment : DWAddItemFragment() {
    override val assetType = AssetType.HEALTH_ID
    override val titleRes = R.string.add_health_id

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // Tagged with the simple class name, so the open dialog can be found by that tag.
            DWAddHealthIdFragment().show(fragmentManager, DWAddHealthIdFragment::class.java.simpleName)
        }
    }
}
