/*
 * Plugs the credit card type and its title into the shared add dialog; the companion opens a new
 * dialog instance.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a credit card number to the monitored items. */
class DWAddCreditCardFragment : DWAddItemFragment() {
    override val assetType = AssetType.CREDIT_CARD
    override val titleRes = R.string.add_credit_card

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // Tagged with the simple class name, so the open dialog can be found by that tag.
            DWAddCreditCardFragment().show(fragmentManager, DWAddCreditCardFragment::class.java.simpleName)
        }
    }
}
