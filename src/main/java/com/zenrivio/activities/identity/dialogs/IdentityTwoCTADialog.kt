/*
 * Shows an alert dialog with an HTML-formatted title and message, a primary button and an optional
 * secondary button, and reports taps to a listener. newInstance stores the listener in a companion
 * field and packs the data into the fragment arguments, and onCreateDialog reads the data back to
 * fill the inflated layout. Each tap calls the listener, then dismisses the dialog.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.securityadvisor.hide
import com.zenrivio.securityadvisor.show
import com.quavevex.suite.databinding.TwoCtaBinding

class IdentityTwoCTADialog : DialogFragment() {

    private lateinit var confirmationData: ConfirmationDialogData
    private lateinit var binding: TwoCtaBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The data passed to newInstance must be non-null, or this forced unwrap throws.
        arguments?.let {
            confirmationData =
                    it.getParcelable<ConfirmationDialogData>(BUNDLE_ARG)!!
        }
        val builder = AlertDialog.Builder(activity)
        binding = TwoCtaBinding.inflate(layoutInflater)
        populateViews()
        builder.setView(binding.root)
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null activity also fails this check, so the listener is cleared. During a rotation the
        // listener is kept, so the recreated dialog still reports taps.
        if (activity?.isChangingConfigurations != true) {
            callback = null
        }
    }

    private fun populateViews() {
        // An empty title leaves the layout's own title text in place.
        if (confirmationData.getTitle().isNotEmpty()) {
            binding.title.text =
                    HtmlCompat.fromHtml(
                        confirmationData.getTitle(),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
        }
        binding.message.text =
                HtmlCompat.fromHtml(
                    confirmationData.getMessage(),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
        setupPrimaryButton()
        setupSecondaryButton()
    }

    private fun setupPrimaryButton() {
        binding.btnPrimary.text = confirmationData.getPrimaryButtonText()
        binding.btnPrimary.setOnClickListener { onPrimaryClick(this, it) }
    }

    private fun setupSecondaryButton() {
        val secondaryButtonText = confirmationData.getSecondaryButtonText()
        // A null secondary text hides the button, which leaves a single-action dialog.
        if (secondaryButtonText != null) {
            binding.btnSecondary.show()
            binding.btnSecondary.text = secondaryButtonText
            binding.btnSecondary.setOnClickListener { onSecondaryClick(this, it) }
        } else {
            binding.btnSecondary.hide()
        }
    }

    companion object {
        private const val BUNDLE_ARG = "IdentityTwoCTADialog"
        /**
         * This is held statically, not in the arguments. All instances share it, and each
         * newInstance call replaces any earlier listener.
         */
        private var callback: ConfirmationListener2? = null

        fun newInstance(
            data: ConfirmationDialogData?,
            listener: ConfirmationListener2?
        ): IdentityTwoCTADialog {
            callback = listener
            return IdentityTwoCTADialog().apply {
                arguments = Bundle().apply { putParcelable(BUNDLE_ARG, data) }
            }
        }

        /**
         * The listener may be null, in which case the tap only dismisses the dialog.
         */
        private fun onPrimaryClick(dialog: IdentityTwoCTADialog, view: View) {
            callback?.onPrimaryButtonClick()
            dialog.dismiss()
        }

        private fun onSecondaryClick(dialog: IdentityTwoCTADialog, view: View) {
            callback?.onSecondaryButtonClick()
            dialog.dismiss()
        }
    }
}
