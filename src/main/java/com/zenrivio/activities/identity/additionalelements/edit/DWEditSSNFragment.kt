/*
 * Edits one asset, whose public id is passed in through launch and restored from the arguments in
 * onCreate. Save and Remove each open a confirmation dialog, and only its primary button calls
 * dwAssetDelegate to save or delete. LiveData observers registered on every view creation handle
 * the outcomes: SUCCESS on the status stream dismisses this fragment, delete success pops the
 * activity's back stack, and asset results show a toast.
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
import com.zenrivio.identity.einstein.network.Status
import com.quavevex.suite.R
import com.quavevex.suite.databinding.SsnEditBinding
import dagger.android.support.AndroidSupportInjection

class DWEditSSNFragment : DWBaseEditFragment() {

    private lateinit var binding: SsnEditBinding
    private var assetPublicId: String? = null

    companion object {
        /**
         * The id goes into the arguments Bundle so it is still available after the fragment is
         * recreated; the class name is used as the tag.
         */
        fun launch(fm: FragmentManager, assetPublicId: String) {
            val fragment = DWEditSSNFragment()
            fragment.arguments = Bundle().apply {
                putString("kAssetPublicId", assetPublicId)
            }
            fragment.show(fm, DWEditSSNFragment::class.java.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remains null when no arguments were set; later calls pass it through as is.
        assetPublicId = arguments?.getString("kAssetPublicId")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SsnEditBinding.inflate(layoutInflater, container, false).apply {
            toolbar.titleText.text = getString(R.string.menu_edit_passport)
            removeButton.visibility = View.VISIBLE
        }

        // Called before any observer or click listener is set up, since those read assetViewModel
        // and dwAssetDelegate from the base class.
        AndroidSupportInjection.inject(this)

        // Tied to viewLifecycleOwner, so the observations end with the view and are added again
        // whenever onCreateView runs.
        observeOnAssetLiveData()
        observeStatusResult()
        observeOnDeleteAssetLiveData()

        setSaveClickListener()
        setRemoveClickListener()

        return binding.root
    }

    //region Callbacks
    private fun setRemoveClickListener() {
        binding.removeButton.setOnClickListener {
            showRemoveConfirmation()
        }
    }

    private fun showRemoveConfirmation() {
        val data = ConfirmationDialogData(
                getString(R.string.are_you_sure),
                getString(R.string.pp_remove_body),
                getString(R.string.yes_remove),
                getString(R.string.no_cancel)
        )
        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // The dialog only requests the delete; the screen leaves once observeDeleteAsset
                // reports success.
                dwAssetDelegate.deleteAsset(assetPublicId)
            }

            override fun onSecondaryButtonClick() {
                dismiss()
            }
        }).show(childFragmentManager, null)
    }

    private fun observeOnAssetLiveData() {
        assetViewModel.observeAsset(viewLifecycleOwner, {
            Toast.makeText(requireContext(), "Done!", Toast.LENGTH_SHORT).show()
        }, {
            Toast.makeText(requireContext(), "Failed!", Toast.LENGTH_SHORT).show()
        })
    }

    private fun observeStatusResult() {
        dwAssetDelegate.statusLiveData.observe(viewLifecycleOwner, {
            // Defaults to FAILURE when the key is absent, so the fragment stays open unless
            // SUCCESS is explicitly present.
            val status = it.getString("status", Status.FAILURE.name)
            // Statuses other than SUCCESS and FAILURE fall through without any effect.
            when (status) {
                Status.SUCCESS.name -> dismiss()
                Status.FAILURE.name -> {
                    // Nothing to do on failure
                }
            }
        })
    }

    private fun observeOnDeleteAssetLiveData() {
        assetViewModel.observeDeleteAsset(
                viewLifecycleOwner,
                {
                    // Leaves via the activity's back stack instead of dismissing this fragment.
                    requireActivity().supportFragmentManager.popBackStack()
                },
                {
                    // Delete failures are ignored
                }
        )

    }

    private fun setSaveClickListener() {
        binding.saveButton.setOnClickListener {
            showSaveConfirmation()
        }
    }

    private fun showSaveConfirmation() {
        val data = ConfirmationDialogData(
                getString(R.string.are_you_sure),
                getString(R.string.pp_save_body),
                getString(R.string.yes_save),
                getString(R.string.no_cancel)
        )
        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                // The result comes back through statusLiveData, which dismisses this fragment on
                // SUCCESS.
                dwAssetDelegate.saveAsset(assetPublicId, true)
            }

            override fun onSecondaryButtonClick() {
                dismiss()
            }
        }).show(childFragmentManager, null)
    }
    //endregion
}
