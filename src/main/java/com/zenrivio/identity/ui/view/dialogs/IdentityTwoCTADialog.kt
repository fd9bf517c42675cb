/*
 * Shows a two-button confirmation dialog whose title, message and button labels come from
 * ConfirmationDialogData passed as a parcelable argument. Button clicks go to a
 * ConfirmationDialogListener that newInstance stores statically in the companion. Each instance
 * records the listener current when it was constructed. On destroy it clears the static listener
 * only if that listener still matches and the activity is not changing configuration.
 * onCreateDialog reads the argument, inflates the layout, fills it through setupViews and wraps it
 * in an AlertDialog.
 */
package com.zenrivio.identity.ui.view.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenrivio.android.logging.Logger
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationDialogListener
import com.zenrivio.identity.R

class IdentityTwoCTADialog : DialogFragment() {

    companion object {
        private val TAG: String = IdentityTwoCTADialog::class.java.simpleName

        private var actionListener: ConfirmationDialogListener? = null

        fun getActionListener(): ConfirmationDialogListener?{
            return actionListener
        }

        private fun setActionListener(actionListener: ConfirmationDialogListener?){
            this.actionListener = actionListener
        }

        /**
         * The listener is set before the constructor runs so that ownListener captures it; the
         * data is stored under the key "IdentityTwoCTADialog", which onCreateDialog reads back.
         */
        fun newInstance(d: ConfirmationDialogData, actionListener:ConfirmationDialogListener?): IdentityTwoCTADialog {
            setActionListener(actionListener)
            val fragment = IdentityTwoCTADialog()
            val args = Bundle()
            args.putParcelable("IdentityTwoCTADialog", d)
            fragment.arguments = args
            return fragment
        }
    }

    private var data: ConfirmationDialogData? = null
    /**
     * Compared by identity in onDestroy: if dialog A is shown and then dialog B registers its own
     * listener, destroying A leaves B's listener in place.
     */
    private val ownListener: ConfirmationDialogListener? = actionListener

    override fun onDestroy() {
        super.onDestroy()
        if (activity?.isChangingConfigurations != true && actionListener === ownListener) {
            actionListener = null
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.apply {
            // Without arguments, data stays null and the data!! reads in setupViews throw.
            data = this.getParcelable("IdentityTwoCTADialog")
        }

        Logger.debug(TAG, "dialog called: ")

        val builder = AlertDialog.Builder(activity)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.identity_two_cta_dialog, null)

        setupViews(view)

        builder.setView(view)

        return builder.create()
    }

    private fun setupViews(view: View?) {
        view?.apply {
            findViewById<TextView>(R.id.identityDialogTitle).apply {
                data!!.apply {
                    // An empty title leaves the layout's own title text unchanged; title and
                    // message are both parsed as HTML.
                    if (title != "") {
                        text = Html.fromHtml(title)
                    }
                }
            }
            findViewById<TextView>(R.id.identityDialogDesc).apply {
                text = Html.fromHtml(data!!.message)
            }
            findViewById<TextView>(R.id.identityPrimaryDialogButton).apply {
                data!!.apply {
                    text = primaryButtonText
                }
                setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The listener is read from the companion at click time, so the click
                            // reaches whatever listener is registered then, not necessarily
                            // ownListener.
                            actionListener?.onPrimaryAction()
                            dismiss()
                        }
                    })
            }
            findViewById<TextView>(R.id.identitySecondaryDialogButton).apply {
                // The secondary button is set visible every time, so both actions are always
                // offered.
                visibility = View.VISIBLE
                data!!.apply {
                    text = secondaryButtonText
                }
                setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            actionListener?.onSecondaryAction()
                            dismiss()
                        }
                    })
            }
        }
    }

}
