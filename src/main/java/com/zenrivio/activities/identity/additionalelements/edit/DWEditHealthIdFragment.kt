/*
 * Shows a dialog-style edit screen for one asset, identified by its public id, where the user can
 * save or remove that asset after confirming. The id travels from show() through the fragment
 * arguments into onCreate. onCreateView then injects dependencies, registers observers on
 * assetViewModel and wires the save and remove buttons. Each button opens a two-button
 * confirmation whose primary action calls dwAssetDelegate. The result comes back through the
 * observed LiveData, which shows a toast, dismisses this fragment or pops the activity back stack.
 */
package com.zenrivio.activities.identity.additionalelements.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.identity.einstein.network.Status
import com.quavevex.suite.R
import com.quavevex.suite.databinding.EditHealthIdBinding
import dagger.android.support.AndroidSupportInjection

class DWEditHealthIdFragment : DWBaseEditFragment() {
    private lateinit var binding: EditHealthIdBinding
    /**
     * Stays null when the fragment has no arguments or the key is absent, and is then handed to
     * the delegate unchanged.
     */
    private var assetPublicId: String? = null

    companion object Factory {
        /**
         * Puts the id into the arguments bundle rather than a field so the fragment can read it
         * again when it is recreated; the class name is used as the transaction tag.
         */
        fun show(fm: FragmentManager, assetPublicId: String) {
            val dialogFragment = DWEditHealthIdFragment()
            val bundle = Bundle()
            bundle.putString("kAssetPublicId", assetPublicId)
            dialogFragment.arguments = bundle
            dialogFragment.show(fm, DWEditHealthIdFragment::class.java.name)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key read here must match the one written in show().
            assetPublicId = it.getString("kAssetPublicId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = EditHealthIdBinding.inflate(layoutInflater, container, false)

        val header = binding.header
        header.titleText.text = getString(R.string.menu_edit_passport)


        binding.removeButton.visibility = View.VISIBLE
        // Injection must come before the observe calls and button setup below, since they use
        // assetViewModel and dwAssetDelegate.
        AndroidSupportInjection.inject(this)
        // Every observer is bound to viewLifecycleOwner, so each stops when this view is destroyed
        // and is registered afresh for a new view.
        observeOnAssetLiveData()
        observeStatus()
        observeOnDeleteAssetLiveData()

        setupSaveButton()
        setupRemoveButton()
        return binding.root
    }

    private fun setupRemoveButton() {
        val removeBtn = binding.removeButton
        removeBtn.setOnClickListener {
            showRemoveConfirmation()
        }
    }

    private fun showRemoveConfirmation() {
        val dialogData = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            getString(R.string.pp_remove_body),
            getString(R.string.yes_remove),
            getString(R.string.no_cancel)
        )
        // Shown on childFragmentManager, so the confirmation lives inside this dialog fragment.
        IdentityTwoCTADialog.newInstance(dialogData, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                dwAssetDelegate.deleteAsset(assetPublicId)
            }

            override fun onSecondaryButtonClick() {
                // Cancelling dismisses the whole edit dialog, not just the confirmation.
                this@DWEditHealthIdFragment.dismiss()
            }
        }).show(childFragmentManager, null)
    }

    private fun observeOnAssetLiveData() {
        assetViewModel.observeAsset(viewLifecycleOwner,
            { t: Asset ->
                Toast.makeText(requireContext(), "Done!", Toast.LENGTH_SHORT).show()
            },
            { error: String ->
                Toast.makeText(requireContext(), "Failed!", Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun observeStatus() {
        assetViewModel.statusLiveData.observe(viewLifecycleOwner, {
            // A missing "status" key falls back to FAILURE, so a bundle without it reaches the
            // empty FAILURE branch and nothing happens; a value that is neither name matches no
            // branch.
            when (it.getString("status", Status.FAILURE.name)) {
                Status.SUCCESS.name -> this@DWEditHealthIdFragment.dismiss()
                Status.FAILURE.name -> {
                }
            }
        })
    }

    private fun observeOnDeleteAssetLiveData() {
        assetViewModel.observeDeleteAsset(viewLifecycleOwner,
            { t: Asset ->
                requireActivity().supportFragmentManager.popBackStack();
            },
            { error: String ->

            }
        )
    }

    private fun setupSaveButton() {
        val saveHIdBtn = binding.saveButton
        saveHIdBtn.setOnClickListener {
            showSaveConfirmation()

        }
    }

    private fun showSaveConfirmation() {
        val dialogData = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            getString(R.string.pp_save_body),
            getString(R.string.yes_save),
            getString(R.string.no_cancel)
        )

        IdentityTwoCTADialog.newInstance(dialogData, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // This screen always passes true as the second argument.
                dwAssetDelegate.saveAsset(assetPublicId, true)
            }

            override fun onSecondaryButtonClick() {
                this@DWEditHealthIdFragment.dismiss()
            }
        }).show(childFragmentManager, null)

    }

}
