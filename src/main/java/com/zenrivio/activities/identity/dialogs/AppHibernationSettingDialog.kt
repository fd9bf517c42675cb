/*
 * Shows a hibernation explainer whose text and image depend on the Android version, and routes its
 * two buttons to static helpers in the companion object. Opening settings launches the system
 * screen suited to the running version, then calls onSettingsOpened and dismisses. Closing calls
 * onClosed and dismisses. The binding is created in onCreateDialog and returned again from
 * onCreateView, so that lifecycle order is required.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentManager
import com.zenrivio.android.logging.Logger
import com.quavevex.suite.R
import com.quavevex.suite.databinding.AppHibernationSettingBinding

/**
 * Explains app hibernation and opens the system screen where the user can exempt this app. The
 * listener is supplied through the constructor; a dialog the fragment manager re-creates (after a
 * rotation) has none and tells the fragment that shows it.
 */
class AppHibernationSettingDialog(
    listener: DialogListener? = null
) : BaseIdentityDialogFragment() {
    /**
     * Resolved on first use, so a re-created dialog with no constructor listener needs a parent
     * fragment that implements DialogListener by the time a button is pressed.
     */
    val listener: DialogListener by lazy { listener ?: parentFragment as DialogListener }
    companion object {
        private val TAG = AppHibernationSettingDialog::class.java.simpleName

        fun show11(fragmentManager: FragmentManager, listener: DialogListener) {

            val dialog = AppHibernationSettingDialog(
                listener
            )
            dialog.show(fragmentManager,
                TAG)
        }


        /**
         * Lives in the companion object, so it receives the dialog explicitly. The listener is
         * told before dismiss, while the dialog is still attached.
         */
        private fun openAppSettings(dialog: AppHibernationSettingDialog, view: View) {

            val packageName = dialog.requireActivity().packageName
            Logger.d(TAG, "Package Name : $packageName")
            // Above Q means API 30 or later, where the unused-app-restrictions intent is used. API
            // 29 and below open this app's details screen from a package: URI instead.
            if (Build.VERSION.SDK_INT>  Build.VERSION_CODES.Q) {
                val intent =
                    IntentCompat.createManageUnusedAppRestrictionsIntent(dialog.requireContext(), packageName)
                dialog.requireActivity().startActivity(intent!!)

            } else {
                val intent =
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                dialog.requireActivity().startActivity(intent!!)
            }

            Logger.d(TAG, "Settings screen is visible")
            dialog.listener.onSettingsOpened()
            dialog.dismiss()
        }

        private fun onCloseClicked(dialog: AppHibernationSettingDialog, view: View) {
            Logger.d(TAG, "Close button clicked")
            dialog.listener.onClosed()
            dialog.dismiss()
        }
    }

    interface DialogListener {
        fun onSettingsOpened()
        fun onClosed()
    }

    private lateinit var binding: AppHibernationSettingBinding

    /**
     * DialogFragment calls this before onCreateView, which is what lets onCreateView use the
     * lateinit binding.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = AppHibernationSettingBinding.inflate((LayoutInflater.from(context)))
        return AlertDialog.Builder(requireActivity())
            .setView(binding.root).create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        setupViews()
        // Taps outside the dialog don't dismiss it, so the two buttons are the on-screen ways out.
        dialog?.setCanceledOnTouchOutside(false)
        return binding.root
    }

    private fun setupViews() {
        // API 31 and up get the Android 12 text and image. API 24 to 30 get the Android 11 text in
        // compact HTML mode. Below 24 the one-argument fromHtml is used, since the flags overload
        // needs API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding.hibernationPointText.text =
                Html.fromHtml(getString(R.string.hibernation_point_2_android12), Html.FROM_HTML_MODE_COMPACT)
            binding.autoRevokeImage.setImageResource(R.drawable.auto_revoke_12)
        } else {
            binding.hibernationPointText.text =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(getString(R.string.hibernation_point_2_android11), Html.FROM_HTML_MODE_COMPACT)
                else
                    Html.fromHtml(getString(R.string.hibernation_point_2_android11))

            binding.autoRevokeImage.setImageResource(R.drawable.auto_revoke_11)
        }


        binding.openSettingsButton.setOnClickListener { view: View -> openAppSettings(this, view) }
        binding.closeButton.setOnClickListener { view: View -> onCloseClicked(this, view) }
    }
}
