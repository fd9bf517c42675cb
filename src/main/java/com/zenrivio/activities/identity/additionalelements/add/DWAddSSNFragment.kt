/*
 * Adds a social security number through DWAddItemFragment, which gets the SSN asset type and the
 * add_ssn title from here; show displays it tagged with the class's simple name.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a social security number to the monitored items. */
class DWAddSSNFragment : DWAddItemFragment() {
    override val assetType = AssetType.SSN
    override val titleRes = R.string.add_ssn

    companion object {
        fun show(fragmentManager: FragmentManager) {
            DWAddSSNFragment().show(fragmentManager, DWAddSSNFragment::class.java.simpleName)
        }
    }
}
