/*
 * Gives identity fragments one lazily created progress dialog: showProgress builds it on first use
 * and shows it, and hideProgress dismisses it only while it is showing.
 */
package com.zenrivio.activities.identity.fragments

import com.zenrivio.fragment.toolkit.BaseFragment
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog

open class BaseIdentityFragment : BaseFragment() {
    private var progressDialog: IdentityProgressDialog? = null

    protected fun showProgress(msg: String) {
        progressDialog = progressDialog ?: IdentityProgressDialog(activity, msg)
        progressDialog?.show()
    }

    protected fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }
}
