/*
 * Plugs the bank account type and its title into the shared add dialog; the companion opens a new
 * dialog instance.
 */
package com.zenrivio.activities.identity.additionalelements.add

import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/** Adds a bank account number to the monitored items. */
class DWAddBankAccountFragment : DWAddItemFragment() {
    override val assetType = AssetType.BANK_ACCOUNT
    override val titleRes = R.string.add_bank_account

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // Tagged with the simple class name, so the fragment manager can find the open dialog
            // by that tag.
            DWAddBankAccountFragment().show(fragmentManager, DWAddBankAccountFragment::class.java.simpleName)
        }
    }
}
