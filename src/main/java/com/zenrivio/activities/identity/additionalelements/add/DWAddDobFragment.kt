/*
 * Plugs the date-of-birth type and its title into the shared add dialog; the companion opens a new
 * dialog instance.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a date of birth to the monitored items. */
class DWAddDobFragment : DWAddItemFragment() {
    override val assetType = AssetType.DATE_OF_BIRTH
    override val titleRes = R.string.add_dob

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // Tagged with the simple class name, so the open dialog can be found by that tag.
            DWAddDobFragment().show(fragmentManager, DWAddDobFragment::class.java.simpleName)
        }
    }
}
