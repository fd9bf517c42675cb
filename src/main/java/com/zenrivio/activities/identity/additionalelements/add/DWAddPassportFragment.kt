/*
 * Adds a passport number through DWAddItemFragment, which gets the passport asset type and title
 * from here; show displays it with the class's simple name as the fragment tag.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a passport number to the monitored items. */
class DWAddPassportFragment : DWAddItemFragment() {
    override val assetType = AssetType.PASSPORT
    override val titleRes = R.string.passport_title

    companion object {
        fun show(fragmentManager: FragmentManager) {
            DWAddPassportFragment().show(fragmentManager, DWAddPassportFragment::class.java.simpleName)
        }
    }
}
