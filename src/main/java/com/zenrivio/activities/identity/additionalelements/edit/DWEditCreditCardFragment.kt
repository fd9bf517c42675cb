/*
 * An edit dialog for a credit card asset whose id comes from the fragment arguments. Save hands
 * that id to the shared asset delegate, and Remove asks for confirmation first. Results arrive
 * through an observer on the asset view model, which shows a short toast for success or failure.
 * The observer is registered before the buttons are wired, so it is in place for any result those
 * buttons trigger.
 */
package com.zenrivio.activities.identity.additionalelements.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.quavevex.suite.R
import com.quavevex.suite.databinding.FragmentDwEditCreditCardBinding

class DWEditCreditCardFragment : DWBaseEditFragment() {

    /**
     * Stays null when the argument is missing, and is passed unchanged to both save and delete.
     */
    private var assetPublicId: String? = null

    private lateinit var binding: FragmentDwEditCreditCardBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assetPublicId = arguments?.getString("kAssetPublicId")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, so the fragment system attaches the view itself.
        binding = FragmentDwEditCreditCardBinding.inflate(layoutInflater, container, false)
        binding.titleBar.titleText.text = getString(R.string.edit_credit_card)
        observeAsset()
        setupSaveButton()
        bindRemoveClick()
        return binding.root
    }

    private fun bindRemoveClick() {
        binding.btnRemove.setOnClickListener {
            onRemoveClicked()
        }
    }

    private fun onRemoveClicked() {
        val data = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            getString(R.string.cc_remove_body),
            getString(R.string.yes_remove),
            getString(R.string.no_cancel)
        )
        // The primary button deletes the asset; the secondary button triggers a back press on the
        // activity instead of only dismissing the dialog.
        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                dwAssetDelegate.deleteAsset(assetPublicId)
            }

            override fun onSecondaryButtonClick() {
                requireActivity().onBackPressed()
            }
        }).show(childFragmentManager, null)
    }

    private fun observeAsset() {
        // Both callbacks are tied to the view lifecycle, so they stop firing once this view is
        // destroyed.
        assetViewModel.observeAsset(viewLifecycleOwner,
            {
                Toast.makeText(requireContext(), "Done!", Toast.LENGTH_SHORT).show()
            },
            {
                Toast.makeText(requireContext(), "Failed!", Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupSaveButton() {
        binding.btnSave.setOnClickListener {
            onSaveClicked()
        }
    }

    private fun onSaveClicked() {
        // Always passes true as the second argument.
        dwAssetDelegate.saveAsset(assetPublicId, true)
    }

    companion object
}
