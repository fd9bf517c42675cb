package com.zenrivio.identity.ui.view.fragments

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.zenrivio.fragment.toolkit.PreferenceFragment
import com.zenrivio.identity.R
import com.ixsarix.activities.r

open class BaseSettingsFragment : PreferenceFragment() {

    private var progressDialog: r? = null
    private var viewCache: HashMap<Int, View>? = null

    /**
     * This shows a generic Alert Dialog to the user
     *
     * @param title    - title of the dialog
     * @param message  - Message for the dialog
     * @param btnName  - Title of the button
     * @param listener - DialogButtonListener for dismissing the dialog. To
     * dismiss the dialog use listener.dismissDialog();
     */
    protected fun showDialog(
        title: String, message: String, btnName: String,
        listener: DialogButtonListener) {

        // When the fragment is detached, activity is null and nothing is shown, so the listener
        // never gets a dialog.
        activity?.apply {
            with(Dialog(this)) {
                this.requestWindowFeature(Window.FEATURE_NO_TITLE)

                // Back and outside taps are ignored, so the button is the only way to close the
                // dialog.
                this.setCancelable(false)
                this.setContentView(R.layout.layout_identity_dialogs)
                val dialogTitle = this.findViewById<TextView>(R.id.alert_title)
                val textMsg = this.findViewById<TextView>(R.id.message)
                val btnOne = this.findViewById<TextView>(R.id.button1)
                dialogTitle.text = title
                textMsg.text = message
                btnOne.text = btnName
                // This must run before any click, because dismissDialog does nothing until
                // setDialog has been called.
                listener.setDialog(this)
                listener.let { btnOne.setOnClickListener(it) }
                // The size is set after show(), since a layout applied earlier can be overwritten
                // when the dialog is shown. For example, a 1080 px wide screen gives a 972 px
                // dialog.
                this.show()
                this.window?.let { window ->
                    val displayMetrics = this@BaseSettingsFragment.resources.displayMetrics
                    val width = displayMetrics.widthPixels
                    // this will set the alert dialog, width to 90% of screen
                    window.setLayout((0.9 * width).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }

    /**
     * Shows progress dialog
     *
     * @param msg - message to be shown
     */
    protected fun showProgress(msg: String) {
        progressDialog = r.a(activity, getString(R.string.app_name), msg)
        progressDialog?.setIndeterminateDrawable(resources.getDrawable(R.drawable.progress_icon))
    }


    /**
     * Dismiss progress dialog
     */
    protected fun dismissProgress() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Only the latest dialog passed in is kept, so one listener shared by two dialogs dismisses
     * only the second.
     */
    class DialogButtonListener : View.OnClickListener {

        private var dialog: Dialog? = null

        fun setDialog(dialog: Dialog) {
            this.dialog = dialog
        }

        override fun onClick(view: View) {
            dismissDialog()
        }

        fun dismissDialog() {
            dialog?.dismiss()
        }
    }
}
