/*
 * Shows a dialog where the user enters an email to monitor and starts OTP verification for it. The
 * dialog view is inflated in onCreateDialog and handed back from onCreateView, where the listeners
 * are wired. Save checks the network, validates the text and then asks OTPViewModel for an OTP,
 * and AssetOtpDelegate observes the result. On success the OTP verification activity is opened
 * with the transaction id and the dialog is dismissed. On failure only the progress is hidden, and
 * each step is reported through the delegate's trackers.
 */
package com.zenrivio.activities.identity.additionalelements.add

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.additionalelements.AssetOtpDelegate
import com.zenrivio.activities.identity.dialogs.BaseIdentityDialogFragment
import com.zenrivio.activities.identity.fragments.EmailOTPVerificationFragmentWithEinstein
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.StringFormatter
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

class DWAddEmailFragment : BaseIdentityDialogFragment(), View.OnClickListener {

    private lateinit var rootView: View
    lateinit var emailEditText: EditText
    private lateinit var saveAddEmailButton: VZWTextView
    private lateinit var closeAddEmailDialog: ImageView

    companion object {
        val TAG = DWAddEmailFragment::class.java.simpleName
        fun show(fragmentManager: FragmentManager) {

            // Each call creates a new instance and shows it with an empty tag.
            DWAddEmailFragment().show(fragmentManager, "")
        }
    }

    /**
     * Injected in onCreate; it must be set before mOTPViewModel is first read, or the lateinit
     * access throws.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * The view model is scoped to this fragment and created on first use, which happens in
     * addEmailAsset after injection.
     */
    private val mOTPViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(OTPViewModel::class.java)
    }

    /**
     * Created lazily with the hosting activity; requireActivity() throws if it is first used while
     * the fragment is detached.
     */
    private val dwAssetOtpDelegate by lazy { AssetOtpDelegate(requireActivity(), mOTPViewModel) }

    /**
     * DialogFragment calls onCreateDialog before onCreateView, which is why rootView is already
     * set when onCreateView reads it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        rootView = inflater.inflate(R.layout.add_email_dialog, null)
        builder.setView(rootView)
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The !! asserts that the layout contains these views; a missing id throws here.
        emailEditText = rootView.findViewById<EditText>(R.id.emailEditText)!!
        saveAddEmailButton = rootView.findViewById<VZWTextView>(R.id.saveAddEmailButton)!!
        saveAddEmailButton.setOnClickListener(this)
        closeAddEmailDialog = rootView.findViewById<ImageView>(R.id.addEmailCloseIcon)!!
        closeAddEmailDialog.setOnClickListener(this)

        initEmailInput()
        // Touches outside the dialog do not cancel it, so the close icon is the in-dialog way out.
        dialog?.setCanceledOnTouchOutside(false)

        // The shown report is sent each time the view is created, including when the view is
        // recreated.
        sendDialogShownEvent()

        return rootView
    }

    private fun initEmailInput() {
        with(emailEditText) {
            typeface = FontLoader.getTypeface(activity, getString(R.string.vsm_regular_font))
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    //remove the invalid email error statement
                    view!!.findViewById<VZWTextView>(com.quavevex.suite.R.id.invalidEmailAddress)!!.visibility =
                        View.GONE
                    // Any edit undoes the error state set by validateAndSubmit: the message is
                    // hidden and the normal background is restored.
                    this@with.background =
                        ContextCompat.getDrawable(
                            this@DWAddEmailFragment.activity!!.applicationContext,
                            R.drawable.search_box_background
                        )
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
        }
    }

    private fun validateAndSubmit(){
        // The raw text is validated as entered, without trimming.
        val isValidEmail = StringFormatter.isValidEmail(emailEditText.text.toString())
        if(isValidEmail){
            view!!.findViewById<VZWTextView>(com.quavevex.suite.R.id.invalidEmailAddress)!!.visibility = View.GONE
            // The keyboard is hidden before the progress is shown.
            val imm: InputMethodManager? =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(emailEditText.windowToken, 0)
            // ADD_ASSET is stored as the current OTP flow in IdentityStorage before the OTP
            // request is made.
            IdentityStorage.getInstance(activity?.applicationContext).setOtpFlow(OTPFlow.ADD_ASSET.value)
            showProgress(getString(R.string.adding_email))
            addEmailAsset(emailEditText.text.toString())
            Logger.log(TAG, "email is valid call enroll api")
        }
        else{
            // For invalid input the message is shown, focus returns to the field, the field gets a
            // red background and the error is announced for accessibility.
            view!!.findViewById<VZWTextView>(com.quavevex.suite.R.id.invalidEmailAddress)!!.visibility = View.VISIBLE
            emailEditText.requestFocus()
            emailEditText.setSelectAllOnFocus(true)
            view!!.findViewById<VZWTextView>(com.quavevex.suite.R.id.invalidEmailAddress)!!
                .setText(com.quavevex.suite.R.string.idtp_invalid_email_address_text)
            emailEditText.background =
                ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.search_box_red_background
                )
            view!!.findViewById<VZWTextView>(com.quavevex.suite.R.id.invalidEmailAddress)!!
                .announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            Logger.log(TAG, "email is invalid show the text and announce for accessibility")
        }
    }

    override fun onClick(v: View?) {
        when {
            // Throws on a null view. When the device is offline, validation never runs and only
            // the no-internet dialog appears.
            v!!.id == R.id.saveAddEmailButton -> {
                if (NetworkUtils.isNetworkAvailable(context))
                    //validate the email and call enroll email
                    validateAndSubmit()
                else
                    showNoInternetDialog()
            }
           // The cancel is tracked with whatever text is in the field, even if it is empty, before
           // the dialog is dismissed.
           v.id == R.id.addEmailCloseIcon ->{
               dwAssetOtpDelegate.trackAddCancel(
                   emailEditText.text.toString(), "email_addition_cancel", "monitor_new_email",
                   "Identity-Add_Email_Pop_up")
               dismiss()
           }
        }
    }

    private fun addEmailAsset(assetValue: String){
        // The start event is sent before the OTP request, so it is reported even if the request
        // later fails.
        dwAssetOtpDelegate.trackAddStart(
            assetValue, "email_addition_start",
            "monitor_new_email", "Identity-Add_Email_Pop_up"
        )
        mOTPViewModel.requestOtp(AssetType.EMAIL, assetValue, null, null)
        // Observes with viewLifecycleOwner. The first lambda receives a result that carries
        // transactionId, and the second receives the error message passed to the failure trackers.
        dwAssetOtpDelegate.observeRequestOtp(viewLifecycleOwner, {
            dwAssetOtpDelegate.trackAddComplete(
                assetValue, "email_addition_complete",
                "monitor_new_email", "Identity-Add_Email_Pop_up"
            )
            dwAssetOtpDelegate.trackAddResult(
                assetValue, "", "", it.transactionId,
                "Identity-Add_Email_Pop_up", "monitor_new_email"
            )
            // On success the complete and result events are sent first, then the OTP screen is
            // opened.
            onEmailVerificationNeeded(it.transactionId)
            Logger.log(TAG, "Add assets to vault success, now let's get the breach count for the user")
        },{
            dwAssetOtpDelegate.trackAddError(assetValue, "email_addition_complete",
                "Identity-Add_Email_Pop_up", "monitor_new_email", it, "add_asset_error_screen"
            )
            dwAssetOtpDelegate.trackAddResult(
                assetValue, "", it, "",
                getString(R.string.add_an_email), "monitor_new_email"
            )
            Logger.log(TAG, "Add assets to vault failed, show error screen to retry")
            // On failure the dialog stays open with the typed email, so Save can be pressed again.
            hideProgress()
        }, AssetType.EMAIL, false)
    }

    private fun onEmailVerificationNeeded(transactionId: String) {
        hideProgress()
        openOtpVerification(transactionId)
    }

    private fun openOtpVerification(transactionId: String) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the OTP activity already in the
        // task instead of stacking a new one.
        val intent = QuaveVexIntents.EMAIL_OTP_VERIFICATION_WITH_EINSTEIN_ACTIVITY.getIntentObj(activity).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // The email is read again from the field here rather than taken from assetValue.
        intent.putExtra(
            "key_email",
            emailEditText.text.toString()
        )
        intent.putExtra("key_transactionId", transactionId)
        intent.putExtra(
            "otp_type",
            EmailOTPVerificationFragmentWithEinstein.OTPType.EMAIL_VERIFICATION
        )
        Logger.log(TAG, "email is yet to be validated show otp screen")
        startActivity(intent)
        // The dialog is dismissed right after the OTP activity is started.
        dismiss()
    }

    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) {
            // The dialog's callback only logs; nothing is retried.
            Logger.log(TAG, "No internet connection")
        }.show(childFragmentManager, "Show no internet dialog")
    }

    /**
     * Reports to the report session that the add email pop-up was shown, if reporting is enabled.
     */
    private fun sendDialogShownEvent() {
        // A new report session is built on each call, and nothing is sent when reporting is
        // disabled.
        val mReportSession: ReportSession = ReportSessionImpl(activity)
        if (mReportSession.isEnabled()) {
            // Reads a flag from the host activity's intent, which defaults to false when the extra
            // is absent.
            val launchedFromMessage =
                requireActivity().intent.getBooleanExtra("launched from messaging", false)

            val report = AnalyticsHelper.createReport(
                activity,
                "Identity-Add_Email_Pop_up",
                "",
                "popup",
                launchedFromMessage
            )
            mReportSession.send(report)
            Logger.log(TAG, "sendAddEmailDialogEvent $report")
        }
    }
}
