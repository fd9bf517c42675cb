/*
 * Dialog that checks a phone number, asks OTPViewModel for a verification code and, on success,
 * opens PhoneOTPVerificationActivity with the number, label and transaction id. The view is
 * inflated once in onCreateDialog and reused by onCreateView, which wires the save and close
 * buttons. Dagger injection in onCreate must come before the lazy view model is first read, since
 * that needs viewModelFactory. AssetOtpDelegate observes the code request and records the start,
 * complete, error and cancel events.
 */
package com.zenrivio.activities.identity.additionalelements.add

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.activities.PhoneOTPVerificationActivity
import com.zenrivio.activities.identity.additionalelements.AssetOtpDelegate
import com.zenrivio.activities.identity.dialogs.BaseIdentityDialogFragment
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * Dialog that takes a phone number and its label, requests a code for it and hands off to the
 * phone code screen.
 */
class DWAddPhoneNumberFragment : BaseIdentityDialogFragment(), View.OnClickListener {

    private lateinit var rootView: View
    private lateinit var phoneEditText: EditText
    private lateinit var labelEditText: EditText

    companion object {
        val TAG = DWAddPhoneNumberFragment::class.java.simpleName
        fun show(fragmentManager: FragmentManager) {
            DWAddPhoneNumberFragment().show(fragmentManager, TAG)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Created on first use and scoped to this dialog; reading it before onCreate has injected
     * viewModelFactory would fail on the uninitialised lateinit.
     */
    private val mOTPViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(OTPViewModel::class.java)
    }

    private val dwAssetOtpDelegate by lazy { AssetOtpDelegate(requireActivity(), mOTPViewModel) }

    /**
     * DialogFragment calls this before onCreateView, so rootView is already set when onCreateView
     * looks up its children; the AlertDialog shows that same view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = requireActivity().layoutInflater.inflate(R.layout.add_phone_dialog, null)
        return AlertDialog.Builder(activity).setView(rootView).create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    /**
     * Returns the view the dialog already holds rather than inflating again. Touches outside no
     * longer cancel, so the dialog closes only through the close icon or a successful request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        phoneEditText = rootView.findViewById<EditText>(R.id.phoneEditText)!!
        labelEditText = rootView.findViewById<EditText>(R.id.phoneLabelEditText)!!
        rootView.findViewById<View>(R.id.saveAddPhoneButton)!!.setOnClickListener(this)
        rootView.findViewById<View>(R.id.addPhoneCloseIcon)!!.setOnClickListener(this)
        dialog?.setCanceledOnTouchOutside(false)
        return rootView
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.saveAddPhoneButton -> validateAndSubmit()
            R.id.addPhoneCloseIcon -> {
                dwAssetOtpDelegate.trackAddCancel(phoneEditText.text.toString(), "phone_addition_cancel",
                    "monitor_new_phone", "Identity-Add_Phone_Pop_up")
                dismiss()
            }
        }
    }

    /**
     * A trimmed value that Patterns.PHONE rejects shows the invalid-number text, moves focus back
     * to the field and sends nothing. A valid value hides that text, stores the add-asset OTP
     * flow, shows progress and requests a code for AssetType.PHONE.
     */
    private fun validateAndSubmit() {
        val phone = phoneEditText.text.toString().trim()
        val invalid = rootView.findViewById<View>(R.id.invalidPhoneNumber)!!
        if (!Patterns.PHONE.matcher(phone).matches()) {
            invalid.visibility = View.VISIBLE
            phoneEditText.requestFocus()
            return
        }
        invalid.visibility = View.GONE
        IdentityStorage.getInstance(activity?.applicationContext).setOtpFlow(OTPFlow.ADD_ASSET.value)
        showProgress(getString(R.string.adding_phone_number))
        dwAssetOtpDelegate.trackAddStart(phone, "phone_addition_start", "monitor_new_phone", "Identity-Add_Phone_Pop_up")
        mOTPViewModel.requestOtp(AssetType.PHONE, phone, null, null)
        // On success the progress is hidden and the code screen opens with the returned
        // transaction id. On failure the error is logged, the progress is hidden and the dialog
        // stays open for another try.
        dwAssetOtpDelegate.observeRequestOtp(viewLifecycleOwner, {
            dwAssetOtpDelegate.trackAddComplete(phone, "phone_addition_complete", "monitor_new_phone",
                "Identity-Add_Phone_Pop_up")
            hideProgress()
            openOtpVerification(phone, it.transactionId)
        }, {
            dwAssetOtpDelegate.trackAddError(phone, "phone_addition_complete", "Identity-Add_Phone_Pop_up",
                "monitor_new_phone", it, "add_asset_error_screen")
            Logger.log(TAG, "code request for the phone failed: $it")
            hideProgress()
        }, AssetType.PHONE, false)
    }

    private fun openOtpVerification(phone: String, transactionId: String) {
        // CLEAR_TOP with SINGLE_TOP reuses a code screen already in the task and clears the
        // activities above it, rather than stacking a second copy. The label is read from its
        // field at this moment.
        val intent = Intent(activity, PhoneOTPVerificationActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("Key_Phone", phone)
        intent.putExtra("key_label", labelEditText.text.toString())
        intent.putExtra("key_transactionId", transactionId)
        startActivity(intent)
        // Closes this dialog only after the code screen has been started.
        dismiss()
    }
}
