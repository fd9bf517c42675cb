/*
 * Base dialog for the one-field adds. onCreateDialog inflates the layout and keeps it, and
 * onCreateView wires the title, close, save and the add answer onto that same view. Saving trims
 * the text and sends it to the asset view model. Success reloads the list and closes the dialog;
 * an error shows its code and leaves the dialog open for another try.
 */
package com.zenrivio.activities.identity.additionalelements.add

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.dws.einstein.data.AssetType
import com.quavevex.suite.R

/**
 * Dialog that adds one item of assetType (no code needed) to the monitored items; once the vault
 * has it, the list beside it reloads (AddAssetViewModel) and the dialog closes.
 */
abstract class DWAddItemFragment : DWBaseAddFragment() {

    abstract val assetType: AssetType
    abstract val titleRes: Int

    /**
     * Set in onCreateDialog, which runs before onCreateView, so the lookups there find it.
     */
    private lateinit var rootView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = requireActivity().layoutInflater.inflate(R.layout.add_item_dialog, null)
        return AlertDialog.Builder(activity).setView(rootView).create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView.findViewById<TextView>(R.id.addItemTitle)!!.setText(titleRes)
        rootView.findViewById<View>(R.id.addItemCloseIcon)!!.setOnClickListener { dismiss() }
        rootView.findViewById<View>(R.id.addItemSave)!!.setOnClickListener { submit() }
        assetViewModel.observeAsset(viewLifecycleOwner, {
            hideProgress()
            // Scoped to the activity, so the list in the same activity sees this value.
            ViewModelProvider(requireActivity()).get(AddAssetViewModel::class.java).reloadAssets.value = true
            dismiss()
        }, { errorCode ->
            hideProgress()
            rootView.findViewById<TextView>(R.id.addItemError)!!.apply {
                text = getString(R.string.dwm_error_code, errorCode)
                visibility = View.VISIBLE
            }
        })
        return rootView
    }

    private fun submit() {
        val value = rootView.findViewById<EditText>(R.id.addItemValue)!!.text.toString().trim()
        // Blank input, e.g. "  ", trims to empty and sends nothing, with no progress shown.
        if (value.isEmpty()) return
        showProgress(getString(R.string.please_wait))
        assetViewModel.addAsset(assetType, value)
    }
}
