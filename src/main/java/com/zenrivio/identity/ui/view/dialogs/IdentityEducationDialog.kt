/*
 * Shows an educational dialog whose "let's do it" button runs a callback and whose close image
 * just dismisses. newInstance stores the callback in the companion before the fragment is created,
 * so every instance shares it and it outlives fragment re-creation. onCreateDialog builds a plain
 * Dialog, wires the views, and sizes its window differently for phones and other devices.
 * onDestroy drops the callback unless the activity is only changing configuration.
 */
package com.zenrivio.identity.ui.view.dialogs

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.zenrivio.android.logging.Logger
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.identity.R
import com.zenrivio.verizon.view.FontLoader
import com.ixsarix.utils.CommonPhoneUtils

class IdentityEducationDialog : DialogFragment(), View.OnClickListener {

    companion object {
        private val TAG: String = IdentityEducationDialog::class.java.simpleName

        /**
         * Static, so it is not kept in the fragment's arguments and stays in place when the
         * fragment is rebuilt after a configuration change.
         */
        private var actionListener: DialogCallback? = null

        fun getActionListener(): DialogCallback?{
            return actionListener
        }

        fun setActionListener(actionListener: DialogCallback?){
            this.actionListener = actionListener
        }

        /**
         * Registering here replaces any callback set for an earlier instance.
         */
        fun newInstance(actionListener:DialogCallback?):IdentityEducationDialog{
            setActionListener(actionListener)
            return IdentityEducationDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Identity Education Dialog called")

        val inflater = activity!!.layoutInflater
        val dialog = Dialog(activity!!)
        val view = inflater.inflate(R.layout.identity_education_dialog, null)

        setupViews(view)

        dialog.setTitle(this@IdentityEducationDialog.resources.getString(R.string.blank_string))

        // On phones both sides are -2, WRAP_CONTENT. Elsewhere the height is -1, MATCH_PARENT, and
        // the width is 99% of the visible frame; for example, a 1280-pixel frame gives (1280 *
        // 0.99f).toInt() = 1267.
        if (activity != null && CommonPhoneUtils.isPhone(activity!!)) {
            val rec = Rect()
            val window = dialog.window
            window!!.decorView.getWindowVisibleDisplayFrame(rec)
            val maxWidth = -2
            val maxHeight = -2
            window.setLayout(maxWidth, maxHeight)
        } else {
            val recTablet = Rect()
            val windowTablet = dialog.window
            windowTablet!!.decorView.getWindowVisibleDisplayFrame(recTablet)
            val maxHeight = -1
            val maxWidth = (recTablet.width() * 0.99f).toInt()
            windowTablet.setLayout(maxWidth, maxHeight)
        }


        dialog.setContentView(view)
        return dialog
    }

    private fun setupViews(view: View) {
        view.findViewById<View>(R.id.identityExplainCloseImage).apply {
            contentDescription = activity!!.resources.getString(R.string.close_text)
            setOnClickListener(this@IdentityEducationDialog)
        }
        view.findViewById<Button>(R.id.lets_do_it).apply {
            typeface =
                FontLoader.getTypeface(
                    activity,
                    getString(R.string.vsm_bold_font)
                )
            setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The callback runs before dismissal; with a null listener the button
                        // still dismisses.
                        actionListener?.onAction()
                        dismiss()
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any activity result routed to this fragment closes it, whatever the request or result
        // code.
        dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isChangingConfigurations is true during rotation, so the callback is kept for the
        // re-created fragment; on a real destroy, or when activity is null, it is cleared.
        if (activity?.isChangingConfigurations != true) {
            setActionListener(null)
        }
    }

    override fun onClick(view: View?) {
        if (view!!.id == R.id.identityExplainCloseImage) {
            dismiss()
        }
    }

}
