/*
 * Asks the user to confirm removing an email asset from the vault, then runs the removal.
 * onCreateDialog resolves the email and asset id from the activity-scoped shared view model,
 * falling back to the account email and a repository lookup, and shows a two-button confirmation
 * as a child dialog. On confirmation with network available, it shows progress and observes the
 * vault delete. Success deletes stored breaches for the asset, records the result, refetches vault
 * assets and broadcasts "REMOVED_ASSET_FROM_VAULT"; error opens an error activity carrying the
 * code, asset id and email. The success path uses breachDetailsRepository, which onCreateView
 * sets.
 */
package com.zenrivio.identity.ui.view.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationDialogListener
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.dws.state.DwsStateManager
import com.zenrivio.identity.data.repository.AssetRepository
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.data.NetworkResponse.NetworkStatus
import com.zenrivio.identity.ui.view.fragments.AssetSharedViewModel
import com.zenrivio.identity.ui.view.fragments.EmailListFragment
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService.AssetResponse
import com.ixsarix.utils.QuaveVexIntents

class RemoveEmailDialog : BaseIdentityDialogFragment() {
    /**
     * Tag for every debug log here, and each log call is gated by Logger.isLoggable at DEBUG.
     */
    val logTag: String = RemoveEmailDialog::class.java.simpleName
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var breachDetailsRepository: BreachDetailsRepository
    /**
     * email and assetId are filled once in onCreateDialog and read later by the click listener,
     * the delete observer and the error intent.
     */
    private var email: String? = null
    private var assetId: String? = null
    private var assetResponse: AssetResponse? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // vaultViewModel lives with this fragment, while assetSharedViewModel is scoped to the
        // activity so the selected asset is shared with the activity's other fragments.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        assetSharedViewModel =
            ViewModelProvider(requireActivity()).get(AssetSharedViewModel::class.java)
        assetResponse = assetSharedViewModel.selectedAsset.a()
        email = assetResponse?.value
        assetId = assetResponse?.publicId
        // Without a selected asset, fall back to the account's email and look up its asset id
        if (email.isNullOrEmpty()) {
            email = DwsStateManager.getInstance(context).email
        }
        // The lookup runs only with an attached activity, so assetId stays null when activity is
        // null; the non-null assertion on email throws if the account email was null too.
        if (assetId.isNullOrEmpty()) {
            assetId = activity?.applicationContext?.let {
                AssetRepository(it).getAssetId(email!!)
            }
        }
        // toString() turns a null email into the text "null" rather than failing.
        trackConfirmationView(email.toString())
        // The email is placed into the resource's format placeholder for the body text.
        val desc = String.format(getString(R.string.delete_email_desc), email)
        val removeEmailData = ConfirmationDialogData(
            getString(R.string.are_you_sure),
            desc, getString(R.string.yes_remove), getString(R.string.no_cancel)
        )
        val removeEmailDialog = IdentityTwoCTADialog.getInstance(
            removeEmailData,
            object : ConfirmationDialogListener {
                override fun onPositiveClick() {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        showProgress(getString(R.string.remove_email))
                        // assetId is asserted non-null here, so a click with no resolved id
                        // throws.
                        deleteAssetFromVault(assetId!!)
                    } else {
                        showNoInternetDialog()
                    }
                }

                override fun onNegativeClick() {
                    // fetchBreachCount only sends the cancel analytics event before the dialog
                    // closes.
                    fetchBreachCount(email.toString())
                    dismiss()
                }
            }
        )
        // Not cancelable, so only the two buttons close the confirmation.
        removeEmailDialog.isCancelable = false
        removeEmailDialog.show(childFragmentManager, EmailListFragment.fragmentTag)
        // The visible UI is the child confirmation; the base class dialog is what this method
        // returns.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Built from the application context, not the activity, and asserts the fragment is
        // attached.
        breachDetailsRepository = BreachDetailsRepository(activity!!.applicationContext)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        // Sends the popup report each time the view is created.
        sendRemoveEmailDialogEvent()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun deleteAssetFromVault(assetId: String) {
        // Observed with this fragment as lifecycle owner, so updates stop once it is destroyed; a
        // status may arrive as IN_PROGRESS before SUCCESS or ERROR.
        vaultViewModel.deleteAsset(assetId).observe(this,
            Observer { networkResponse: NetworkResponse<AssetResponse> ->
                when (networkResponse.status) {
                    NetworkStatus.SUCCESS -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.debug(logTag, "Delete assets from vault success, now let's get the breach count for the user")

                        // Local breach records for the asset are removed only after the server
                        // confirms the delete.
                        breachDetailsRepository.deleteBreaches(assetId)
                        trackRemoveResult(email.toString(), "success", "success", "success")
                        // Progress stays visible until the asset refetch resolves, and that
                        // observer dismisses it.
                        observeVaultAssets()
                        sendRemovedBroadcast()
                    }
                    NetworkStatus.ERROR -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.debug(logTag, "Delete assets from vault failed, show error screen to retry")

                        dismissProgress()
                        dismiss()
                        // errorCode is asserted non-null for analytics but passed as nullable to
                        // the error screen.
                        trackRemoveResult(
                            email.toString(), "failure",
                            networkResponse.errorCode!!, "remove_asset_error_screen"
                        )
                        showErrorScreen(networkResponse.errorCode)
                    }
                    NetworkStatus.IN_PROGRESS -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.debug(logTag, "Delete assets from vault in progress")
                    }
                }
            })
    }

    /**
     * Refetches vault assets after a delete; both SUCCESS and ERROR end by hiding progress and
     * dismissing this dialog.
     */
    private fun observeVaultAssets() {
        vaultViewModel.fetchAssets()
            .observe(
                this,
                Observer { listNetworkResponse:
                               NetworkResponse<ArrayList<AssetResponse>> ->
                    when (listNetworkResponse.status) {
                        NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG))
                                Logger.debug(logTag, "getting assets from vault success")

                            dismissProgress()
                            if (hasMonitoredTrigger()) {
                                dismiss()
                            } else {
                                dismiss()
                            }
                        }
                        NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG))
                                Logger.debug(logTag, "getting assets from vault failed, try it on monitored email list")

                            dismissProgress()
                            dismiss()
                        }
                        NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG))
                                Logger.debug(logTag, "getting assets from vault in progress")
                        }
                    }
                })
    }

    /**
     * True only when the activity's intent holds the extra keyed by the monitored_trigger_action
     * string and its value equals the monitored string; a null intent, missing extra or other
     * value gives false.
     */
    private fun hasMonitoredTrigger(): Boolean {
        var hasMonitoredTrigger = false
        if (activity?.intent != null) {
            if (activity!!.intent.hasExtra(getString(R.string.monitored_trigger_action))) {
                val triggerMessage =
                    activity?.intent!!.getStringExtra(getString(R.string.monitored_trigger_action))
                if (triggerMessage == getString(R.string.monitored)) {
                    hasMonitoredTrigger = true
                }
            }
        }
        return hasMonitoredTrigger
    }

    private fun showErrorScreen(error: String?) {
        // SINGLE_TOP reuses an instance already at the top of the stack instead of adding another,
        // and NO_ANIMATION skips the transition.
        val intent: Intent = QuaveVexIntents.IDENTITY_REMOVE_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // The error code, asset id and email travel as extras so the error screen has what the
        // failed attempt used.
        intent.putExtra("remove_email_error_code", error)
        intent.putExtra("remove_email_assetId", assetId)
        intent.putExtra("remove_email", email)

        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Failure in remove email, show error screen")
        }
        startActivity(intent)
        // Dismissed after starting the activity so this dialog does not remain behind the error
        // screen.
        dismiss()
    }

    private fun sendRemovedBroadcast() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "removed email successfully")
        }
        // A local broadcast reaches only receivers in this app process registered with
        // LocalBroadcastManager for this action.
        LocalBroadcastManager.getInstance(activity!!.applicationContext).sendBroadcast(
            Intent("REMOVED_ASSET_FROM_VAULT")
        )
    }

    /**
     * All analytics here share the "Identity-Delete_Email-Confirmation_Pop_up" screen name.
     */
    private fun trackConfirmationView(email: String) {
        vaultViewModel.sendConfirmationEvent(email, "Identity-Delete_Email-Confirmation_Pop_up")
    }

    private fun trackRemoveResult(
        email: String?,
        status: String,
        remove_error: String?,
        error_sceen_test_param: String?
    ) {
        // Passes status, error code and the error-screen value unchanged, for example "failure",
        // the server code and "remove_asset_error_screen" on error.
        vaultViewModel.sendRemoveResultEvent(
            email, "Identity-Delete_Email-Confirmation_Pop_up", status, remove_error,
            error_sceen_test_param
        )
    }

    private fun fetchBreachCount(email: String) {
        vaultViewModel.sendCancelEvent(email, "Identity-Delete_Email-Confirmation_Pop_up")
    }

    /**
     * Shown as a child dialog; its OK button dismisses this whole fragment, so a new attempt needs
     * reopening.
     */
    private fun showNoInternetDialog() {
        val dialogData = PrimaryAlertDialog.getInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string), R.drawable.ic_alert,
                activity!!.resources.getColor(R.color.text_emphatic_on_dark)
            ),
            object : DialogCallback {
                override fun onClick() {
                    this@RemoveEmailDialog.dismiss()
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "No internet connection")
                    }
                }

            })
        dialogData.show(childFragmentManager, "Show no internet dialog")
    }

    private fun sendRemoveEmailDialogEvent() {
        val reportSender: ReportSession = ReportSessionImpl(activity)
        // The report is built and sent only when the session reports itself enabled.
        if (reportSender.isEnabled) {
            // Reads the "launched from messaging" flag from the activity intent, defaulting to
            // false when absent.
            val isMessagingApp = activity!!.intent.getBooleanExtra(
                "launched from messaging",
                false
            )
            val reportObj = AnalyticsHelper.createReport(
                activity,
                "Identity-Delete_Email-Confirmation_Pop_up",
                "",
                "popup",
                isMessagingApp
            )
            reportSender.send(reportObj)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendRemoveEmailDialogEvent $reportObj")
            }
        }
    }

}
