/*
 * Shows a dialog asking the user to confirm an email asset, then starts OTP verification for it,
 * opens a removal dialog, or closes. onCreateDialog inflates the layout into an AlertDialog and
 * keeps it in rootView. onCreateView then wires the three clickable views to this fragment's
 * onClick and fills in the description. Filling the description also writes the asset's id, email
 * and a monitored action onto the host activity's intent and sends a popup analytics report. The
 * confirm path saves the email and the ADD_ASSET flow to IdentityStorage, launches the OTP screen
 * with the same id and email extras, and dismisses.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.R
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.activities.identity.fragments.EmailListFragment
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.identity.data.Asset2
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

/**
 * assetResponse supplies the email text (value) and assetPublicId used in the description, in the
 * host intent extras and in the OTP launch.
 */
class ConfirmEmailDialog(private val assetResponse : Asset2) : BaseIdentityDialogFragment(),
    View.OnClickListener {
    private lateinit var viewModel: VaultViewModel

    val logTag: String = ConfirmEmailDialog::class.java.simpleName
    private lateinit var rootView: View
    lateinit var removeEmailText: VZWTextView
    private lateinit var confirmButton: VZWTextView
    lateinit var confirmEmailDescText: VZWTextView
    lateinit var confirmCloseIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val inflater = activity!!.layoutInflater
        // rootView is assigned here and read later by onCreateView and populateDescription, so
        // both rely on onCreateDialog running first, which DialogFragment does when it builds its
        // layout inflater; reading the lateinit field earlier would throw.
        rootView = inflater.inflate(R.layout.confirm_email_dialog, null)
        builder.setView(rootView)

        return builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        populateDescription()

        removeEmailText = rootView.findViewById<VZWTextView>(R.id.confirmRemoveThisEmail)!!
        removeEmailText.setOnClickListener(this)

        confirmButton = rootView.findViewById<VZWTextView>(R.id.confirmEmailButton)!!
        confirmButton.setOnClickListener(this)

        confirmCloseIcon = rootView.findViewById<ImageView>(R.id.confirmCloseIcon)!!
        confirmCloseIcon.setOnClickListener(this)

        viewModel = ViewModelProvider(this).get(VaultViewModel::class.java)

        return rootView
    }

    private fun populateDescription() {
        confirmEmailDescText = rootView.findViewById<VZWTextView>(R.id.confirmEmailDesc)!!
        // The confirm_email_desc resource takes the email as its format argument, and the result
        // is parsed as HTML so markup in the resource shows as styling.
        val formattedString = String.format(getString(R.string.confirm_email_desc, assetResponse.value))
        val styledString = Html.fromHtml(formattedString)
        confirmEmailDescText.text = styledString

        // The extras go onto the host activity's own intent, not a new one, so later readers of
        // that intent see this asset's id and email; if activity is null the writes are skipped.
        val intent = activity?.intent
        intent?.putExtra(getString(R.string.user_asset_id), assetResponse.assetPublicId)
        intent?.putExtra(getString(R.string.user_email), assetResponse.value)
        intent?.putExtra(getString(R.string.monitored_trigger_action),
            getString(R.string.monitored))

        sendEmailDialogReport()
    }

    override fun onClick(v: View?) {
        // Clicks come only from the three views registered in onCreateView; any other id does
        // nothing.
        if (v!!.id == R.id.confirmEmailButton) {
            startOtpVerification(assetResponse)
        } else if (v.id == R.id.confirmCloseIcon) {
            dismiss()
        } else if (v.id == R.id.confirmRemoveThisEmail) {
            // This dialog is dismissed before RemoveEmailDialog is shown through the activity's
            // fragment manager, so the two are not on screen together.
            dismiss()
            val dialog = RemoveEmailDialog()
            val transaction = activity!!.supportFragmentManager.beginTransaction()
            dialog.show(transaction, dialog.TAG)
        }
    }

    private fun startOtpVerification(response : Asset2) {
        val otpVerificationIntent = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(context)
        // CLEAR_TOP with SINGLE_TOP brings an existing OTP activity in the task to the front and
        // delivers the intent to it instead of stacking a second copy; NO_ANIMATION suppresses the
        // transition.
        otpVerificationIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        if (Logger.isLoggable(EmailListFragment.TAG, Log.DEBUG)) {
            Logger.debug(EmailListFragment.TAG,
                "email is yet to be validated show otp screen")
        }

        // The email and the ADD_ASSET flow are saved in IdentityStorage before launch, in addition
        // to the extras.
        IdentityStorage.getInstance(context).setCurrentMailAddress(response.value)
        IdentityStorage.getInstance(context).setOtpFlow(OTPFlow.ADD_ASSET.value)
        otpVerificationIntent.putExtra(getString(R.string.user_asset_id),
            response.assetPublicId)
        otpVerificationIntent.putExtra(getString(R.string.user_email),
            response.value)
        startActivity(otpVerificationIntent)
        dismiss()
    }

    private fun sendEmailDialogReport() {
        val reportSender: ReportSession = ReportSessionImpl(activity)
        // Nothing is built or sent when reporting is disabled, and the messaging flag defaults to
        // false when the host intent lacks that extra.
        if (reportSender.isEnabled()) {
            val launchedFromMessaging = activity!!.intent.getBooleanExtra("launched from messaging", false)
            val confirmOtpPopUpEvent =
                AnalyticsHelper.createReport(
                    activity, "Identity-Confirm_Otp_Pop_up",
                    "", "popup", launchedFromMessaging
                )
            reportSender.send(confirmOtpPopUpEvent)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendConfirmEmailDialogEvent $confirmOtpPopUpEvent")
            }
        }
    }
}
