/*
 * Gives identity dialogs one progress dialog, created on the first showProgress call and reused
 * after that.
 */
package com.zenrivio.activities.identity.dialogs

import androidx.fragment.app.DialogFragment
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog

open class BaseIdentityDialogFragment : DialogFragment() {
    private var progressDialog: IdentityProgressDialog? = null

    protected fun showProgress(msg: String) {
        // The message is used only when the progress dialog is first created, so later calls show
        // it again with the original text.
        val dialog = progressDialog ?: IdentityProgressDialog(activity, msg)
        progressDialog = dialog
        dialog.show()
    }

    protected fun hideProgress() {
        progressDialog?.apply {
            if (isShowing) dismiss()
        }
    }
}
