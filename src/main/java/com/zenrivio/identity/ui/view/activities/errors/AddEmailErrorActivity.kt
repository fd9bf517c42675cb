/*
 * Shows a retry screen after adding or updating a monitored email has failed, with the address
 * taken from DwsStateManager and the error code from the launching intent. Tapping retry closes
 * the screen in the update flow or when the address is already in the vault; otherwise it calls
 * VaultViewModel.addAsset and observes the response. On success the asset's public id is stored
 * and the screen finishes. On error it starts the add-email error intent with the new code and
 * finishes itself. Each attempt, each outcome and each back-press dismissal is reported through
 * the view model with the same three fixed tracking strings.
 */
package com.zenrivio.identity.ui.view.activities.errors

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.dws.state.DwsStateManager
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

/**This activity is launched when an error is encountered
 * while trying to add/update email to vault*/

class AddEmailErrorActivity : BaseErrorActivity() {
    private val TAG = AddEmailErrorActivity::class.java.simpleName
    private lateinit var vaultViewModel: VaultViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must be assigned here, because onClick and addEmailToVault use it and the
        // lateinit field throws if it is read first.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        title = getString(R.string.email_details)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE

        val failedEmail = DwsStateManager.getInstance(applicationContext).currentMailAddress

        // The update flow and the add flow differ only in the message resource, and both take the
        // failed address as the format argument.
        if (isUpdateEmailFlow()) {
            findViewById<VZWTextView>(R.id.breach_info_text).text =
                java.lang.String.format(getString(R.string.dwm_update_email_failed_message, failedEmail))
        } else {
            findViewById<VZWTextView>(R.id.breach_info_text).text =
                java.lang.String.format(getString(R.string.dwm_add_email_failed_message, failedEmail))
        }

        // This is the same extra key that showErrorScreen writes, so a chained retry screen shows
        // the newest failure code.
        val errorCode = intent.getStringExtra("add_email_error_code")
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code, errorCode)
    }


    override fun onClick(view: View?) {
        val email = DwsStateManager.getInstance(applicationContext).currentMailAddress
        /* If retry clicked and the asset is already present in the vault,
          there is nothing left to add*/
        val shouldDirectlyFinish = vaultViewModel.isAssetInVault(email)
        // isAssetInVault runs for every click, before this check. Clicks on any view other than
        // retry do nothing, and a null view throws here.
        if (view!!.id == R.id.idtp_enroll_retry) {
            // Connectivity is checked before anything else, so when offline only the dialog
            // appears and the screen stays open.
            if (NetworkUtils.isNetworkAvailable(applicationContext)) {
                // The update flow never sends a new request from here; retry only closes the
                // screen.
                if (isUpdateEmailFlow()) {
                    finish()
                } else if (shouldDirectlyFinish) {//Dismiss this activity and exit
                    finish()
                } else {
                    // The progress dialog is hidden again in the SUCCESS branch when data is
                    // present, and in the ERROR branch.
                    showProgressDialog(getString(R.string.adding_email))
                    addEmailToVault(DwsStateManager.getInstance(applicationContext).currentMailAddress)
                }
            } else {
                showNoInternetDialog()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Dismissal is tracked after the default back handling has already run.
        DwsStateManager.getInstance(applicationContext).currentMailAddress.let {
            trackAddEmailDismissed(
                it)
        }
    }

    fun getTag() = TAG

    private fun addEmailToVault(email: String) {
        trackAddEmailAttempt(email)
        // The activity is the lifecycle owner, so updates stop once it is destroyed. Each retry
        // makes a new LiveData and a new observer.
        vaultViewModel.addAsset(email).observe(this, object :
            Observer<NetworkResponse<VaultService.AssetResponse>> {
            override fun onChanged(it: NetworkResponse<VaultService.AssetResponse>) {
                when (it.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        // The asset id is saved before the outcome is reported and the screen
                        // finishes.
                        it.data?.let { asset ->
                            DwsStateManager.getInstance(this@AddEmailErrorActivity)
                                .setAssetId(asset.publicId)
                            this@AddEmailErrorActivity.reportAddEmailOutcome(
                                email,
                                "success",
                                "success",
                                "success"
                            )

                            if (Logger.isLoggable(getTag(), Log.DEBUG)) {
                                Logger.d(
                                    getTag(),
                                    "Add assets to vault success, now let's get the breach count for the user"
                                )
                            }
                            hideProgressDialog()
                            finish()
                        }
                    }
                    NetworkResponse.NetworkStatus.ERROR -> { //show error screen
                        if (Logger.isLoggable(getTag(), Log.DEBUG)) {
                            Logger.d(
                                getTag(),
                                "Add assets to vault failed, show error screen to retry"
                            )
                        }
                        hideProgressDialog()
                        // The error code goes through string interpolation, so code 500 is sent as
                        // "500", and a null code is sent as "null".
                        this@AddEmailErrorActivity.reportAddEmailOutcome(
                            email,
                            "failure",
                            "${it.errorCode}",
                            "add_asset_error_screen"
                        )
                        // The same code text is passed on, so the next screen displays what was
                        // just reported.
                        showErrorScreen("${it.errorCode}")
                    }
                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        if (Logger.isLoggable(getTag(), Log.DEBUG)) {
                            Logger.d(getTag(), "adding assets to vault in progress")
                        }
                    }
                }
            }
        })
    }

    /**
     * These three fixed strings tag events from this retry screen. reportAddEmailOutcome and
     * trackAddEmailDismissed use the same three.
     */
    private fun trackAddEmailAttempt(email: String) {
        vaultViewModel.trackAddEmail(email,
           "ids_additional_protection",
           "monitor_new_email",
    "Identity-Retry_Add_Email_From_Error")
    }

    /**
     * Adds the outcome, error and description to the fixed tags. A success call passes "success"
     * for all three.
     */
    private fun reportAddEmailOutcome(email: String, mOutcome: String, mError: String, mDescription: String) {
        vaultViewModel.trackAddEmailResult(email,
                       "ids_additional_protection", "monitor_new_email",
            "Identity-Retry_Add_Email_From_Error",
                mOutcome, mError, mDescription)
    }

    private fun trackAddEmailDismissed(email: String) {
        vaultViewModel.trackAddEmailCancelled(
            email, "ids_additional_protection",
            "monitor_new_email", "Identity-Retry_Add_Email_From_Error")
    }

    private fun showErrorScreen(errorReason: String) {
        val intent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(this)
        // The intent is set to no animation, so the replacement screen appears in place. finish
        // after startActivity means only the new screen stays.
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("add_email_error_code", errorReason)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Failure in adding an email, show error screen")
        }
        startActivity(intent)
        finish()
    }

    /**
     * Returns true only when the update_email_trigger_action extra is present and equals the
     * update_email_flow string. A missing or different value means the add flow.
     */
    private fun isUpdateEmailFlow(): Boolean {
        if (intent != null && intent.hasExtra(getString(R.string.update_email_trigger_action)) &&
            intent.getStringExtra(getString(R.string.update_email_trigger_action)) ==
            getString(R.string.update_email_flow)
        ) {
            return true
        }
        return false
    }
    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                resources.getColor(R.color.text_emphatic_on_dark)
            ),
            object :  DialogCallback {
                // The OK button only writes a debug log.
                override fun onButtonClicked() {
                    if (Logger.isLoggable(getTag(), Log.DEBUG)) {
                        Logger.d(getTag(), "No internet connection")
                    }
                }
            }).show(supportFragmentManager, "Show no internet dialog")
    }
}
