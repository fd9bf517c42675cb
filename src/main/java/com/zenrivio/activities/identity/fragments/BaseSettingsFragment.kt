/*
 * Base for identity settings screens that adds two dialog helpers. One is a single-button,
 * non-cancelable action dialog whose button listener is handed the dialog so it can close it. The
 * other is the same lazily created progress dialog as the identity fragment base.
 */
package com.zenrivio.activities.identity.fragments

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.zenrivio.fragment.toolkit.PreferenceFragment
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog
import com.quavevex.suite.R

open class BaseSettingsFragment : PreferenceFragment() {
    private var progressDialog: IdentityProgressDialog? = null

    /**
     * Dismisses whichever dialog was last passed to setDialog; a click before any setDialog call
     * does nothing.
     */
    class DialogButtonListener : View.OnClickListener {
        private var dialog: Dialog? = null
        fun setDialog(dialog: Dialog) {
            this.dialog = dialog
        }

        override fun onClick(v: View) {
            dismissDialog()
        }

        fun dismissDialog() {
            dialog?.dismiss()
        }
    }

    /**
     * Does nothing when the fragment has no activity. The dialog cannot be cancelled, so the
     * button listener is the only path that closes it.
     */
    protected fun showActionDialog(title: String, message: String, btnName: String, listener: DialogButtonListener) {
        activity?.let {
            Dialog(it).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setCancelable(false)
                setContentView(R.layout.layout_identity_dialogs)
                val titleText: TextView = findViewById<TextView>(R.id.alert_title)!!
                val messageText: TextView = findViewById<TextView>(R.id.message)!!
                val button: TextView = findViewById<TextView>(R.id.button1)!!
                titleText.text = title
                messageText.text = message
                button.text = btnName
                listener.setDialog(this)
                button.setOnClickListener(listener)
                show()
                // Width is 90% of the screen width, e.g. 1080 px gives 972 px, and the height
                // wraps the content.
                window?.setLayout((resources.displayMetrics.widthPixels * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    protected fun showProgress(msg: String) {
        // Later calls reuse the first dialog, so only the first call's message reaches the
        // constructor.
        progressDialog = progressDialog ?: IdentityProgressDialog(activity, msg)
        progressDialog!!.show()
    }

    protected fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

}
