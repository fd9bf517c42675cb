/*
 * Shows an alert dialog with an HTML-formatted title and message, one action button and an
 * optional divider, and reports the button tap to a listener. create stores the listener in a
 * companion field shared by all instances. It also puts the data and the divider flag into the
 * fragment arguments, which onCreateDialog reads back before filling the layout. The tap calls the
 * listener and dismisses the dialog. onDismiss then drops the listener unless the activity is
 * being recreated for a configuration change.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener
import com.quavevex.suite.databinding.OneCtaBinding

class OneCTADialog : DialogFragment() {

    private lateinit var confirmationData: ConfirmationDialogData
    private lateinit var binding: OneCtaBinding
    /**
     * This starts false and is only overwritten from the arguments. create sets it to true unless
     * told otherwise.
     */
    private var showDivider = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            // If create was given null data, this forced unwrap throws.
            confirmationData = it.getParcelable<ConfirmationDialogData>(BUNDLE_ARG)!!
            // If the key is absent, getBoolean returns false, which hides the divider.
            showDivider = it.getBoolean(BUNDLE_SHOW_DIVIDER)
        }
        val builder = AlertDialog.Builder(activity)
        binding = OneCtaBinding.inflate(layoutInflater)
        populateViews()
        builder.setView(binding.root)
        return builder.create()
    }

    private fun populateViews() {
        // An empty title keeps the layout's own title text.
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
        updateDividerVisibility()
    }

    private fun setupPrimaryButton() {
        binding.btnPrimary.text = confirmationData.getPrimaryButtonText()
        binding.btnPrimary.setOnClickListener { onPrimaryClick(this, it) }
    }

    private fun updateDividerVisibility() {
        // GONE, rather than INVISIBLE, means the hidden divider takes no space in the layout.
        binding.divider.visibility = if (showDivider) View.VISIBLE else View.GONE
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs on every dismissal, including the one made by the button tap. That dismissal
        // happens only after the listener has already been called.
        if (activity?.isChangingConfigurations != true) {
            callback = null
        }
    }

    companion object {
        private const val BUNDLE_ARG = "IdentityOneCTADialog"
        private const val BUNDLE_SHOW_DIVIDER = "shouldShowDivider"
        /**
         * Each create call replaces this listener for every instance, including dialogs that are
         * already showing.
         */
        private var callback: ConfirmationListener? = null

        @JvmStatic
        fun create(
            data: ConfirmationDialogData?,
            listener: ConfirmationListener?,
            showDivider: Boolean = true
        ): OneCTADialog {
            callback = listener
            return OneCTADialog().apply {
                arguments =
                        Bundle().apply {
                            putParcelable(BUNDLE_ARG, data)
                            putBoolean(BUNDLE_SHOW_DIVIDER, showDivider)
                        }
            }
        }

        private fun onPrimaryClick(dialog: OneCTADialog, view: View) {
            callback?.onPositiveButtonClick()
            dialog.dismiss()
        }
    }
}
