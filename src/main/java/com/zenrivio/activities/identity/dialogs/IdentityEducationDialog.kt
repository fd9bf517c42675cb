/*
 * Dialog explaining identity monitoring. The callback given to newInstance lives in a companion
 * field, so it is shared by every instance and replaced by each newInstance call. It is not kept
 * in the fragment's arguments.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.quavevex.suite.R

/**
 * Explains identity monitoring; "Let's do it" runs the caller's action, the close icon only
 * closes.
 */
class IdentityEducationDialog : DialogFragment(), View.OnClickListener {

    companion object {
        private var action: (() -> Unit)? = null

        fun newInstance(onAction: () -> Unit): IdentityEducationDialog {
            action = onAction
            return IdentityEducationDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain Dialog whose content is the inflated layout; the "Let's do it" handler runs the
        // stored callback before dismissing.
        val dialog = Dialog(requireActivity())
        val view = requireActivity().layoutInflater.inflate(R.layout.identity_education_dialog, null)
        view.findViewById<View>(R.id.identityExplainCloseImage)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.lets_do_it)!!.setOnClickListener {
            action?.invoke()
            dismiss()
        }
        dialog.setContentView(view)
        return dialog
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.identityExplainCloseImage) {
            dismiss()
        }
    }
}
