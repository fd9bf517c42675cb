/*
 * Base dialog fragment that gives subclasses a progress dialog to create and dismiss.
 */
package com.zenrivio.identity.ui.view.dialogs

import androidx.fragment.app.DialogFragment
import com.zenrivio.identity.R
import com.ixsarix.activities.CustomProgressDialog

open class BaseIdentityDialogFragment : DialogFragment() {

    private var progressDialog: CustomProgressDialog? = null

    /**
     * Each call creates a new dialog and replaces the stored reference, so dismissProgress reaches
     * only the latest one.
     */
    protected fun showProgress(msg: String)  {
        progressDialog = CustomProgressDialog.create(activity, getString(R.string.app_name), msg)
        progressDialog?.setIndeterminateDrawable(resources.getDrawable(R.drawable.progress_icon))
    }

    /**
     * Does nothing if no dialog was created or it is not showing.
     */
    protected fun dismissProgress() {
        if (progressDialog!=null && progressDialog!!.isShowing) {
            progressDialog?.dismiss()
        }
    }

    open override fun onDestroyView() {
        super.onDestroyView()
    }

}
