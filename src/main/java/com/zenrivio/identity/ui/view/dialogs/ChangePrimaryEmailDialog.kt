/*
 * A dialog fragment that lets the user choose a new primary email from owner-validated assets,
 * confirm the choice and send it to the settings store. onCreateDialog inflates the layout into
 * rootView, and onCreateView then wires that same view: it fills the spinner from
 * getValidatedEmails and routes save and close clicks to onClick. Spinner selection sets
 * selectedEmail. Saving rejects the current primary email; otherwise a confirmation dialog
 * appears, and its positive action shows progress and calls updatePrimaryEmail. When the observed
 * status is success, the email is saved locally, broadcast and marked Enabled before dismissal; on
 * failure the dialog only dismisses.
 */
package com.zenrivio.identity.ui.view.dialogs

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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationDialogListener
import com.zenrivio.identity.R
import com.zenrivio.identity.common.utils.AnalyticsTriggerResolver
import com.zenrivio.identity.common.utils.DwsStateManager
import com.zenrivio.identity.data.repository.AssetRepository
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.view.fragments.AssetSharedViewModel
import com.zenrivio.identity.ui.view.fragments.EmailListFragment
import com.zenrivio.identity.ui.view.fragments.UserBreachListFragment
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWTextView

class ChangePrimaryEmailDialog : BaseIdentityDialogFragment(), View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Used as the log tag for every debug message in this class except the broadcast log.
     */
    val logTag: String = ChangePrimaryEmailDialog::class.java.simpleName
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var settingsStoreViewModel: SettingsStoreViewModel
    private lateinit var rootView: View
    private lateinit var choosePrimaryEmailSpinner: Spinner
    private lateinit var saveEmailButton: VZWTextView
    private lateinit var cancelChangeEmailIcon: ImageView
    /**
     * Stays null until the spinner reports a selection through onItemSelected; onClick and the
     * status handlers read it.
     */
    private var selectedEmail: String? = null
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    /**
     * A one-time snapshot taken in onCreateView; it is not updated if the shared asset changes
     * later.
     */
    private var assetResponse: VaultService.AssetResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        // Inflated with a null parent because the AlertDialog supplies the container. onCreateView
        // returns this same view instead of inflating a new one, so it needs this line to have run
        // first.
        rootView = activity!!.layoutInflater.inflate(R.layout.change_primary_email_dialog,null)
        builder.setView(rootView)
        return builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // These three models are scoped to this fragment, while the asset model below is scoped to
        // the activity and shared with other screens.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        settingsStoreViewModel = ViewModelProvider(this).get(SettingsStoreViewModel::class.java)
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        assetSharedViewModel = ViewModelProvider(requireActivity()).get(AssetSharedViewModel::class.java)
        // Reads the current value once rather than observing it.
        assetResponse = assetSharedViewModel.asset.value

        choosePrimaryEmailSpinner = rootView.findViewById(R.id.chooseEmailFromList)
        // For example, if filtering leaves three assets and two are owner-validated with non-null
        // values, the spinner lists exactly those two emails.
        val emailsList = getValidatedEmails()
        val adapter = ArrayAdapter(
                activity!!.applicationContext,
                android.R.layout.simple_spinner_item, emailsList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        choosePrimaryEmailSpinner.adapter = adapter
        choosePrimaryEmailSpinner.onItemSelectedListener = this

        saveEmailButton = rootView.findViewById(R.id.savePrimaryEmailButton)
        saveEmailButton.setOnClickListener(this)
        cancelChangeEmailIcon = rootView.findViewById(R.id.changeEmailCloseIcon)
        cancelChangeEmailIcon.setOnClickListener(this)
        // Sends a popup analytics event each time the view is created.
        sendPopupReport("Identity-Change_Primary_Email_Pop_up")
        return rootView
    }

    private fun getValidatedEmails(): ArrayList<String> {
        // Loads every stored asset, then passes a copy to the vault model's filter.
        val assetList: List<VaultService.AssetResponse> = AssetRepository(activity!!.applicationContext).getAssets()
        val arrayList: MutableList<VaultService.AssetResponse> = vaultViewModel.filterAssets(ArrayList(assetList))
        val filteredList:ArrayList<String> = ArrayList()

        for(asset in arrayList) {
            // The !! throws when ownerValidated is null. A validated asset with a null value is
            // skipped, so the list can be shorter than the validated count.
            if(asset.meta.assetMeta.ownerValidated!!) {
                asset.value?.let { filteredList.add(it) }
            }
        }
        return filteredList
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.savePrimaryEmailButton) {
            // toString turns a null selection into the text "null", so that case never matches the
            // stored primary and falls to the else branch, where the let below does nothing.
            val oldEmail = selectedEmail.toString()
            // Picking the email that is already primary shows the inline error and a red spinner
            // background, and no update is sent.
            if(oldEmail == (DwsStateManager.getInstance(context).getPrimaryEmailAddress())) {
                requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility = View.VISIBLE
                choosePrimaryEmailSpinner.background =
                        ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.search_box_red_background)

            } else {
                // Clears any error state left by an earlier attempt before moving to confirmation.
                requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress).visibility = View.GONE
                choosePrimaryEmailSpinner.background =
                        ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.search_box_background)
                selectedEmail?.let { showConfirmationDialog(it) }
            }
        }
        else if(view!!.id == R.id.changeEmailCloseIcon) {
            dismiss()
        }
    }

    /**
     * Reports the request, then observes the store update's status for as long as this fragment's
     * view lifecycle lasts. The progress shown by the confirmation step is cleared only on success
     * or failure.
     */
    private fun updatePrimaryEmail(email: String) {
        trackEmailUpdateRequest(email)
        settingsStoreViewModel.updatePrimaryEmailInStore(
                newEmail = email,
                analyticsRequired = true,
                preferredEmailChanged = true,
                analyticsTrigger = AnalyticsTriggerResolver().resolve(activity!!.applicationContext)
        ).observe(viewLifecycleOwner, Observer<DWMServiceStatus> { status ->
            when (status) {
                DWMServiceStatus.FAILURE -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "Update primary email to store failed")
                    // Reports selectedEmail rather than the email parameter. The two match because
                    // the confirmation passes selectedEmail in.
                    trackEmailUpdateStatus(selectedEmail.toString(), "failure")
                    dismissProgress()
                    dismiss()
                }
                DWMServiceStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "Successfully updated primary email")
                    // The status report runs before savePrimaryEmail, so the old email it reads is
                    // still the previous primary.
                    trackEmailUpdateStatus(selectedEmail.toString(), "success")
                    DwsStateManager.getInstance(context).savePrimaryEmail(selectedEmail)
                    broadcastPrimaryEmailChanged()
                    enableSelectedEmail()
                }
                // Intermediate states are only logged, and the dialog stays open with progress
                // shown.
                DWMServiceStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "updated primary email in progress")
                }
                DWMServiceStatus.IDEAL -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "updated primary email ideal")
                }
            }
        })
    }

    /**
     * Marks the new primary email Enabled in the identity model, then closes both the progress
     * indicator and this dialog.
     */
    private fun enableSelectedEmail() {
        selectedEmail?.let { identityViewModel.setEmailStatus(it, "Enabled") }
        dismissProgress()
        dismiss()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner holds strings, so toString returns the email itself. A null parent would
        // give the text "null".
        selectedEmail = parent?.getItemAtPosition(position).toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // do nothing
    }

    private fun trackEmailUpdateRequest(newEmail: String) {
        // Read before the store update succeeds, so this is the primary email being replaced.
        val oldEmail = DwsStateManager.getInstance(context).getPrimaryEmailAddress()
        settingsStoreViewModel.reportPreferenceChange(
                "preferred_email_update",
                "status_change",
                "Identity-Change_Primary_Email_Pop_up",
                oldEmail,
                newEmail
        )
    }

    /**
     * status is success or failure
     */
    private fun trackEmailUpdateStatus(newEmail: String, status: String) {
        // Called on success before the new email is saved locally, so oldEmail is still the
        // previous primary.
        val oldEmail = DwsStateManager.getInstance(context).getPrimaryEmailAddress()
        settingsStoreViewModel.reportPreferenceStatus(
                "preferred_email_update",
                "status_change",
                "Identity-Change_Primary_Email_Pop_up",
                oldEmail,
                newEmail,
                status
        )
    }

    private fun showConfirmationDialog(email: String) {
        sendPopupReport("Identity-Change_Primary_Email_Confirmation_Pop_up")

        // Fills the confirmation text's format placeholder with the selected email.
        val message = String.format(getString(R.string.change_primary_email_confirmation_text), selectedEmail)

        val data = ConfirmationDialogData(
                title = getString(R.string.are_you_sure),
                message = message,
                positiveText = getString(R.string.yes_save),
                negativeText = getString(R.string.no_cancel)
        )

        // Attached to childFragmentManager, so the confirmation dialog belongs to this dialog
        // fragment.
        IdentityTwoCTADialog.newInstance(data, object : ConfirmationDialogListener {
            override fun onPositiveClick() {
                showProgress(getString(R.string.updating_primary_email))
                updatePrimaryEmail(email)
            }

            override fun onNegativeClick() {
                // Cancelling the confirmation also dismisses this change-email dialog, not just
                // the confirmation.
                dismiss()
            }
        }).show(childFragmentManager, EmailListFragment.TAG)
    }

    private fun broadcastPrimaryEmailChanged() {
        // Logs under another fragment's tag instead of logTag.
        if (Logger.isLoggable(UserBreachListFragment.TAG, Log.DEBUG))
            Logger.log(UserBreachListFragment.TAG, "changed primary email successfully")
        val localBroadcastManager = LocalBroadcastManager.getInstance(activity!!.applicationContext)
        // Any receiver must register for this exact action string to learn of the change.
        val intent = Intent("CHANGED_PRIMARY_EMAIL")
        localBroadcastManager.sendBroadcast(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun sendPopupReport(analyticsIdentifier: String) {
        val reportSender: ReportSession = ReportSessionImpl(activity)
        if (reportSender.isEnabled()) {
            // Read from the hosting activity's launch intent; it defaults to false when the extra
            // is absent.
            val isLaunchedFromMessaging = activity!!.intent.getBooleanExtra("launched from messaging", false)
            val report = AnalyticsHelper.createReport(activity,
                    analyticsIdentifier,
                    "",
                    "popup",
                    isLaunchedFromMessaging)
            reportSender.send(report)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "sendChangePrimaryEmailDialogEvent $report")
            }
        }
    }
}
