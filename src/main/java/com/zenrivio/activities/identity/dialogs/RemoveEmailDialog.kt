/*
 * Removes a monitored email asset from the vault after the user confirms it in a dialog. On
 * creation it resolves the email and asset id from the activity-scoped shared view model, falling
 * back to stored and repository lookups, then shows a non-cancelable two-button confirmation as a
 * child dialog. A confirm with a network connection starts the delete; on success it clears breach
 * details, records the result, refetches assets and broadcasts the removal, and on error it opens
 * an error screen. The view models and repository are set up in onCreateDialog and onCreateView
 * before any button callback can use them.
 */
package com.zenrivio.activities.identity.dialogs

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
import com.zenrivio.activities.identity.fragments.AssetSharedViewModel
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.AssetData
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.data.repository.BreachEmailRepository
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class RemoveEmailDialog : BaseIdentityDialogFragment() {

    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var breachDetailsRepository: BreachDetailsRepository
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    /**
     * Set once in onCreateDialog; the button callbacks and error intent read email and assetId
     * later, so they hold whatever was resolved then.
     */
    private var assetData: AssetData? = null
    private var email: String? = null
    private var assetId: String? = null

    val TAG: String = RemoveEmailDialog::class.java.simpleName

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The vault view model is scoped to this fragment, while the shared one is scoped to the
        // activity so it can read the asset another screen selected.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        assetSharedViewModel =
            ViewModelProvider(requireActivity()).get(AssetSharedViewModel::class.java)
        assetData = assetSharedViewModel.selectedAsset.value
        email = assetData?.email
        assetId = assetData?.assetPublicId
        // A selected asset without an email falls back to the stored current mail address.
        if (email.isNullOrEmpty()) {
            email = IdentityStorage.getInstance(context).getCurrentMailAddress()
        }

        // The id lookup needs the email resolved just above, so the email fallback must run first;
        // with no activity the safe calls leave assetId null.
        if (assetId.isNullOrEmpty()) {
            assetId = activity?.applicationContext?.let {
                BreachEmailRepository(it)
            }?.getAssetIdForEmail(email!!)
        }
        // email.toString() gives the text "null" if no email was found, so analytics always
        // receive a string.
        trackConfirmationView(email.toString())
        val title = getString(R.string.are_you_sure)
        val description = String.format(getString(R.string.delete_email_desc), email)
        val positiveText = getString(R.string.yes_remove)
        val negativeText = getString(R.string.no_cancel)
        // The confirmation is a separate dialog on the child fragment manager, and this fragment
        // returns the base dialog from super; isCancelable false means only its two buttons close
        // it.
        IdentityTwoCTADialog.newInstance(
            ConfirmationDialogData(title, description, positiveText, negativeText),
            object :ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    // The network check comes before showing progress, so offline taps never call
                    // deleteAsset and show the no-internet alert instead.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        showProgress(getString(R.string.remove_email))
                        deleteAssetFromVault(assetId!!)
                    } else {
                        showNoInternetError()
                    }
                }

                override fun onSecondaryButtonClick() {
                    onEmailRemovalCancelled(email.toString())
                    dismiss()
                }
            }
        ).also { dialog ->
            dialog.isCancelable = false
            dialog.show(
                childFragmentManager,
                TAG
            )
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created here rather than in onCreateDialog; the delete success branch that uses it can
        // only run after this.
        breachDetailsRepository = BreachDetailsRepository(requireActivity().applicationContext)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        sendDialogAnalytics()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Observes the LiveData returned by deleteAsset with this fragment as owner and reacts to each
     * status it emits.
     */
    private fun deleteAssetFromVault(assetId: String) {
        vaultViewModel.deleteAsset(assetId).observe(this, Observer {
            when (it.status) {
                NetworkResponse.NetworkStatus.ERROR -> {
                    Logger.log(TAG, "Delete assets from vault failed, show error screen to retry")
                    hideProgress()
                    dismiss()
                    // The failure is tracked before the error screen opens, and it.message!!
                    // expects an ERROR response to carry a message.
                    onEmailRemovalResult(
                        email.toString(),
                        "failure",
                        it.message!!,
                        "remove_asset_error_screen"
                    )
                    // startRemoveErrorActivity calls dismiss as well, after passing the message,
                    // asset id and email on.
                    startRemoveErrorActivity(it.message)
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.log(TAG, "Delete assets from vault in progress")
                }
                // Progress stays visible here and is hidden only once the asset refetch completes.
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    Logger.log(TAG, "Delete assets from vault success, now let's get the breach count for the user")
                    // Drops cached breach details for the removed asset id before the asset list
                    // is refetched.
                    breachDetailsRepository.clearBreachDetails(assetId)
                    onEmailRemovalResult(email.toString(), "success", "success", "success")
                    // Refetch first, then broadcast, so the dialog's progress stays up while
                    // listeners are told the asset is gone.
                    observeAssetsFromVault()
                    sendRemovedAssetBroadcast()
                }
            }
        })
    }

    /**
     * A SUCCESS or ERROR result hides progress and dismisses the dialog. IN_PROGRESS only logs.
     */
    private fun observeAssetsFromVault() {
        vaultViewModel.fetchAssets().observe(this, Observer {
            when (it.status) {
                NetworkResponse.NetworkStatus.ERROR -> {
                    Logger.log(TAG, "getting assets from vault failed, try it on monitored email list")
                    hideProgress()
                    dismiss()
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.log(TAG, "getting assets from vault in progress")
                }
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    Logger.log(TAG, "getting assets from vault success")
                    hideProgress()
                    // Either branch dismisses, so the trigger check does not change what happens
                    // here.
                    if(isMonitoredTrigger()){
                        dismiss()
                    } else {
                        dismiss()
                    }
                }
            }
        })
    }

    /**
     * True only when the host activity's intent has the monitored_trigger_action extra and its
     * value equals the monitored string; false without an activity or that extra.
     */
    private fun isMonitoredTrigger() : Boolean {
        if (activity?.intent != null &&
            requireActivity().intent.hasExtra(
                getString(R.string.monitored_trigger_action)
            )
        ) {
            if (activity?.intent!!.getStringExtra(getString(R.string.monitored_trigger_action)) == getString(
                    R.string.monitored
                )
            ) {
                return true
            }
        }
        return false
    }

    private fun startRemoveErrorActivity(errorMessage: String?) {
        val intentObj =
            QuaveVexIntents.IDENTITY_REMOVE_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        // SINGLE_TOP reuses an error activity already on top instead of stacking another, and
        // NO_ANIMATION skips the transition.
        intentObj.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        intentObj.putExtra("remove_email_error_code", errorMessage)
        intentObj.putExtra("remove_email_assetId", assetId)
        intentObj.putExtra("remove_email", email)
        Logger.log(TAG, "Failure in remove email, show error screen")
        startActivity(intentObj)
        dismiss()
    }

    private fun sendRemovedAssetBroadcast() {
        Logger.log(TAG, "removed email successfully")
        // A local broadcast with action REMOVED_ASSET_FROM_VAULT lets in-process receivers refresh
        // after a removal.
        LocalBroadcastManager.getInstance(requireActivity().applicationContext)
            .sendBroadcast(Intent("REMOVED_ASSET_FROM_VAULT"))
    }

    /**
     * Screen views, results and cancellations are all tracked under the same confirmation pop-up
     * screen name.
     */
    private fun trackConfirmationView(email: String?) {
        vaultViewModel.trackScreenView(
            email,
            "Identity-Delete_Email-Confirmation_Pop_up"
        )
    }

    /**
     * On success all three strings are "success"; on failure action is "failure", result is the
     * error message and screen names the error screen.
     */
    private fun onEmailRemovalResult(email: String, action: String, result: String, screen: String) {
        vaultViewModel.trackRemovalResult(
            email, "Identity-Delete_Email-Confirmation_Pop_up", action, result, screen
        )
    }

    private fun onEmailRemovalCancelled(email: String?) {
        vaultViewModel.trackRemovalCancelled(
            email, "Identity-Delete_Email-Confirmation_Pop_up"
        )
    }

    /**
     * An alert with an OK button; its dismiss callback closes this dialog too, so offline attempts
     * end the removal flow.
     */
    private fun showNoInternetError() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) {
            onNoInternetDismissed()
        }.show(childFragmentManager, "Show no internet dialog")
    }

    private fun onNoInternetDismissed() {
        dismiss()
        // The debug line is built only when debug logging is enabled for this tag.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "No internet connection")
        }
    }

    private fun sendDialogAnalytics() {
        val reportSession: ReportSession =
            ReportSessionImpl(activity)
        // Reports are sent only when the session is enabled; the messaging flag comes from the
        // host intent and defaults to false when absent.
        if (reportSession.isEnabled()) {
            val fromMessaging =
                requireActivity().intent.getBooleanExtra("launched from messaging", false)
            val report = AnalyticsHelper.createReport(
                activity,
                "Identity-Delete_Email-Confirmation_Pop_up",
                "",
                "popup",
                fromMessaging
            )
            reportSession.send(report)
            Logger.log(TAG, "sendRemoveEmailDialogEvent $report")
        }
    }
}
