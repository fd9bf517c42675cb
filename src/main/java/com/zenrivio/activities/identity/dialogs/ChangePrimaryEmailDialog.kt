/*
 * Lets the user pick a new primary email from the verified addresses stored as JSON under
 * EMAIL_LIST in preferences. Save rejects the current primary with an inline error; otherwise it
 * opens a child confirmation dialog. Confirming shows progress and observes the status LiveData
 * from settingsStoreViewModel.updatePreferredEmail. On SUCCESS the new email is stored, broadcast
 * locally, pushed to an activity-scoped shared view model and enrolled, then the dialog closes. On
 * FAILURE only the result is reported before closing. Status reports before and after the request
 * compare the stored primary with the chosen one.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.zenrivio.activities.identity.fragments.AssetSharedViewModel
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.identity.data.AssetData
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection

class ChangePrimaryEmailDialog : BaseIdentityDialogFragment(), View.OnClickListener,
    AdapterView.OnItemSelectedListener {
    /**
     * Filled in by AndroidSupportInjection in onCreate and read only by the assetViewModel lazy,
     * so that lazy must not run before onCreate.
     */
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var emailViewModel: VaultViewModel
    private lateinit var identityViewModel: IdentityViewModel

    private lateinit var settingsStoreViewModel: SettingsStoreViewModel
    private lateinit var rootView: View
    private lateinit var choosePrimaryEmailSpinner: Spinner
    private lateinit var saveEmailButton: VZWTextView
    private lateinit var cancelChangeEmailIcon: ImageView
    /**
     * Written by onItemSelected. Every save, report and asset lookup reads it rather than the
     * spinner.
     */
    private var selectedEmail: String? = null
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    private var assetData: AssetData? = null

    /**
     * Activity-scoped, so other screens in the same activity can observe the newly chosen asset
     * after this dialog is gone.
     */
    private lateinit var primaryEmailChangedSharedViewModel: PrimaryEmailChangedSharedViewModel

    val TAG: String = ChangePrimaryEmailDialog::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // Inflated here rather than in onCreateView because the AlertDialog needs its view at
        // build time. onCreateView then wires and returns this same view.
        rootView = inflater.inflate(R.layout.change_primary_email_dialog, null)
        builder.setView(rootView)

        val dialog = builder.create()

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // These three are scoped to the dialog and live only as long as it does. The asset and
        // email-changed view models below use the activity so their state is shared.
        emailViewModel = ViewModelProvider(this as ViewModelStoreOwner).get(VaultViewModel::class.java)
        settingsStoreViewModel = ViewModelProvider(this as ViewModelStoreOwner).get(SettingsStoreViewModel::class.java)
        identityViewModel = ViewModelProvider(this as ViewModelStoreOwner).get(IdentityViewModel::class.java)

        assetSharedViewModel = ViewModelProvider(requireActivity() as ViewModelStoreOwner).get(AssetSharedViewModel::class.java)
        assetData = assetSharedViewModel.selectedAsset.value

        // Looked up on rootView because the fragment's view is not set until this method returns.
        choosePrimaryEmailSpinner = rootView.findViewById<Spinner>(R.id.chooseEmailFromList)!!
        val emailSpinnerItems = loadEmailAddresses()
        val adapter = ArrayAdapter(
            requireActivity().applicationContext,
            android.R.layout.simple_spinner_item, emailSpinnerItems
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        choosePrimaryEmailSpinner.adapter = adapter
        choosePrimaryEmailSpinner.onItemSelectedListener = this

        saveEmailButton = rootView.findViewById<VZWTextView>(R.id.savePrimaryEmailButton)!!
        saveEmailButton.setOnClickListener(this)

        cancelChangeEmailIcon = rootView.findViewById<ImageView>(R.id.changeEmailCloseIcon)!!
        cancelChangeEmailIcon.setOnClickListener(this)

        sendAnalyticsEvent("Identity-Change_Primary_Email_Pop_up")

        primaryEmailChangedSharedViewModel =
            ViewModelProvider(requireActivity() as ViewModelStoreOwner).get(PrimaryEmailChangedSharedViewModel::class.java)

        return rootView
    }

    val assetViewModel: AssetViewModel by lazy {
        ViewModelProvider(this as ViewModelStoreOwner, viewModelFactory).get(AssetViewModel::class.java)
    }

    private fun getStoredEmailList(): AssetResponse {
        val emailListString = IdentityPreferences.getString(context, "EMAIL_LIST", "")
        return Gson().fromJson(emailListString, AssetResponse::class.java)
    }

    private fun loadEmailAddresses(): ArrayList<String> {

        val response = getStoredEmailList()

        // The == true test drops assets whose verified flag is false or null. mapNotNull then
        // drops verified assets without a value. For example, assets [verified a@x, unverified
        // b@x, verified with null value] yield only [a@x].
        return response.assets
            .filter { it.status.verified == true }
            .mapNotNull { it.value } as ArrayList<String>
    }

    override fun onClick(v: View) {
        // Comparing to the stored primary stops a no-op change. If the primary is a@x and a@x is
        // selected, the error text and red background show and no confirmation opens.
        if (v.id == R.id.savePrimaryEmailButton) {
            val matched = selectedEmail.toString() == IdentityStorage.getInstance(context).primaryEmail

            // warn when the selected email is already the primary one
            if (matched) {
                view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.VISIBLE
                choosePrimaryEmailSpinner.background = ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.search_box_red_background
                )
            } else {
                // Clears any error left by an earlier attempt before asking for confirmation.
                view?.findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.GONE
                choosePrimaryEmailSpinner.background = ContextCompat.getDrawable(
                    requireActivity().applicationContext,
                    R.drawable.search_box_background
                )
                showConfirmation(selectedEmail.toString())
            }
        } else if (v.id == R.id.changeEmailCloseIcon) {
            dismiss()
        }
    }

    private fun updatePrimaryEmail(email: String) {
        // Reported before the request, while IdentityStorage still holds the old primary, so
        // previous and new values differ.
        reportStatus(email)
        val triggerResolver = FlowTriggerResolver()
        val trigger = triggerResolver.getTrigger(requireActivity().applicationContext)
        settingsStoreViewModel.updatePreferredEmail(
            email,
            true,
            true,
            trigger
        ).observe(viewLifecycleOwner, { status: DWMServiceStatus? ->
            when (status) {
                DWMServiceStatus.IDEAL -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.d(TAG, "updated primary email ideal")
                }
                DWMServiceStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.d(TAG, "updated primary email in progress")
                }
                DWMServiceStatus.SUCCESS -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.d(TAG, "Successfully updated primary email")
                    // reportResult runs before setPrimaryEmail so its previous value is still the
                    // old primary. Swapping these lines would report the new email as both
                    // previous and new.
                    reportResult(selectedEmail.toString(), "success")
                    IdentityStorage.getInstance(context).setPrimaryEmail(selectedEmail)
                    broadcastChange()
                    finishUpdate()
                }
                DWMServiceStatus.FAILURE -> {
                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.d(TAG, "Update primary email to store failed")
                    // The stored primary is left unchanged on failure, and no broadcast or
                    // enrollment happens.
                    reportResult(selectedEmail.toString(), "failure")
                    hideProgress()
                    dismiss()
                }
                else -> {
                }
            }
        })
    }

    private fun finishUpdate() {
        // Enrolls the newly chosen email with Enabled. This is skipped if no email was ever
        // selected.
        selectedEmail?.let { identityViewModel.enroll(it, "Enabled") }
        hideProgress()
        dismiss()
    }

    override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
        // Stores the spinner item's text, which for this adapter is the email string itself.
        selectedEmail = parent?.getItemAtPosition(position).toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    private fun reportStatus(value: String) {
        val previous = IdentityStorage.getInstance(context).primaryEmail
        settingsStoreViewModel.reportStatusChange(
            "preferred_email_update",
            "status_change",
            "Identity-Change_Primary_Email_Pop_up",
            previous,
            value
        )
    }

    private fun reportResult(value: String, status: String) {
        val previous = IdentityStorage.getInstance(context).primaryEmail
        settingsStoreViewModel.reportStatusChangeResult(
            "preferred_email_update",
            "status_change",
            "Identity-Change_Primary_Email_Pop_up",
            previous,
            value,
            status
        )
    }

    private fun showConfirmation(email: String) {
        sendAnalyticsEvent("Identity-Change_Primary_Email_Confirmation_Pop_up")
        val message = getString(R.string.change_primary_email_confirmation_text)
        val data = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            String.format(message, selectedEmail),
            getString(R.string.yes_save),
            getString(R.string.no_cancel)
        )
        // Shown on the child fragment manager, so the confirmation belongs to this dialog. Yes
        // starts the update; No dismisses this whole dialog, not just the confirmation.
        IdentityTwoCTADialog.newInstance(data, object : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                showProgress(getString(R.string.updating_primary_email))
                updatePrimaryEmail(email)
            }

            // The qualified this targets the outer dialog, since the anonymous listener has no
            // dismiss of its own.
            override fun onSecondaryButtonClick() { this@ChangePrimaryEmailDialog.dismiss() }

        }).show(childFragmentManager, TAG)
    }

    private fun broadcastChange() {
        if (Logger.isLoggable(TAG,  Log.DEBUG))
                Logger.d(TAG,"changed primary email successfully")

        // Sent as a local broadcast, so only receivers registered in this app with the
        // CHANGED_PRIMARY_EMAIL action get it.
        LocalBroadcastManager.getInstance(requireActivity().applicationContext)
            .sendBroadcast(Intent("CHANGED_PRIMARY_EMAIL"))

        // If the stored list has no asset matching the chosen email, the shared view model is not
        // updated.
        findSelectedAsset()?.let {
            primaryEmailChangedSharedViewModel.setPrimaryEmailAsset(it)
        }
    }

    private fun sendAnalyticsEvent(message: String) {
        val reportSession: ReportSession = ReportSessionImpl(this@ChangePrimaryEmailDialog.activity)

        // Nothing is built or sent when the report session is disabled. The message-centre flag
        // comes from the launch extra on the host activity's intent and defaults to false.
        if (reportSession.isEnabled()) {
            val isFromMessageCentre = requireActivity().intent.getBooleanExtra("launched from messaging", false)
            val activity = AnalyticsHelper.createReport(
                this@ChangePrimaryEmailDialog.activity,
                message, "",
                "popup", isFromMessageCentre
            )

            reportSession.send(activity)

            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "sendChangePrimaryEmailDialogEvent $activity")
        }
    }

    /**
     * Re-reads and re-parses the stored list instead of caching it, and returns null when no asset
     * value equals selectedEmail.
     */
    private fun findSelectedAsset() =
        getStoredEmailList().assets.find { it.value == selectedEmail }
}
