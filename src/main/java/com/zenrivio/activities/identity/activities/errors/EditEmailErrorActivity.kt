/*
 * Shows a retry screen after an email asset in the vault failed to update. onCreate requires the
 * address and the asset id as intent extras, shows them with the optional error code, and reports
 * that the screen was shown. A retry click with the network up calls updateAsset, whose LiveData
 * feeds handleEditResponse. On success it clears the asset's breach details and closes the screen.
 * On error it starts a fresh error screen with the new message and the same asset and address,
 * then closes this one.
 */
package com.zenrivio.activities.identity.activities.errors

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class EditEmailErrorActivity : BaseErrorActivity() {

    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachDetailsRepository: BreachDetailsRepository
    private lateinit var userEmail: String
    private lateinit var assetToUpdate: String
    /**
     * Public so the companion helpers, which receive the activity as a parameter, can log under
     * this class's simple name.
     */
    val logTag = EditEmailErrorActivity::class.java.simpleName

    companion object {
        /**
         * Runs for each status the updateAsset LiveData emits. The caller passes the updated
         * address as email and the asset id as assetToUpdate. IN_PROGRESS only logs, so the
         * progress indicator stays up until SUCCESS or ERROR arrives.
         */
        private fun handleEditResponse(
            activity: EditEmailErrorActivity,
            email: String,
            assetToUpdate: String,
            response: NetworkResponse<*>
        ) {
            when (response.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                        Logger.debug(activity.logTag, "Edit assets from vault success")
                    }
                    activity.trackEditEvent(email, "success", "success", "success")
                    // Clears the stored breach details keyed by the edited asset id, not by the
                    // address.
                    activity.breachDetailsRepository.clearBreachDetails(assetToUpdate)
                    activity.hideProgress()
                    activity.finish()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                        Logger.debug(
                            activity.logTag,
                            "Edit of assets from vault failed, show error screen to retry"
                        )
                    }
                    activity.hideProgress()
                    // The message is force-unwrapped here, so an ERROR response is expected to
                    // carry a non-null message.
                    activity.trackEditEvent(
                        email,
                        "failure",
                        response.message!!,
                        "retry_edit_email"
                    )
                    // startErrorScreen also finishes this instance, so the new screen replaces it.
                    activity.startErrorScreen(response.message)
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                        Logger.debug(activity.logTag, "Edit assets from vault in progress")
                    }
                }
            }
        }

        private fun logNoInternet(activity: EditEmailErrorActivity) {
            if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                Logger.debug(activity.logTag, "No internet connection")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this activity, so onClick, updateAsset and every tracking helper below share
        // one instance.
        vaultViewModel = ViewModelProvider(this)[VaultViewModel::class.java]
        breachDetailsRepository = BreachDetailsRepository(applicationContext)
        title = getString(R.string.email_details)
        // The "not now" option is hidden here, leaving retry and back as the ways out.
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE

        // Both extras are force-unwrapped, so every launcher of this screen, including
        // startErrorScreen, must supply the address and the asset id or onCreate throws.
        userEmail = intent.getStringExtra("edit_email_address")!!
        assetToUpdate = intent.getStringExtra("edit_email_asset_id")!!

        findViewById<VZWTextView>(R.id.breach_info_text).text =
            String.format(getString(R.string.dwm_add_email_failed_message, userEmail))

        // The error code may be absent; it is passed to the format string as it is.
        val errorCode = intent.getStringExtra("edit_email_error_code")
        findViewById<VZWTextView>(R.id.error_code).text =
            getString(R.string.dwm_error_code, errorCode)
        reportEmailRetry(userEmail)
    }

    override fun onClick(v: View?) {
        // The stored current address is read on every click, before the clicked view is checked.
        val email: String = IdentityStorage.getInstance(applicationContext).currentMailAddress
        // Checks the stored current address, not userEmail from the intent, against the assets
        // already in the vault.
        val emailMatch = vaultViewModel.isEmailAlreadyAdded(email)

        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                if (NetworkUtils.isNetworkAvailable(applicationContext)) {
                    // When the vault already holds that address there is nothing to edit, so the
                    // screen closes without sending a request.
                    if (emailMatch) {
                        finish()
                    } else {
                        showProgress(getString(R.string.editing_email))
                        updateAsset(assetToUpdate, userEmail)
                    }
                } else {
                    showNoInternetDialog()
                }
            }
        }
    }

    private fun updateAsset(id: String, updatedAsset: String) {
        // Observes with this activity as lifecycle owner, so responses arrive only while it is
        // active and the observer is dropped on destroy. Each retry attaches a new observer to
        // whatever updateAsset returns.
        vaultViewModel.updateAsset(id, updatedAsset).observe(this, { response: NetworkResponse<*> ->
            handleEditResponse(this, updatedAsset, id, response)
        })
    }

    override fun onBackPressed() {
        // super finishes the activity first. The back press is still reported afterwards because
        // finishing does not end this method.
        super.onBackPressed()
        reportBackPressed(userEmail)
    }

    private fun startErrorScreen(errorCode: String?) {
        // Carries the same three extras that onCreate reads, so the next screen can retry the same
        // edit. The no-animation flag hides the swap.
        val intent = QuaveVexIntents.IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY.getIntentObj(this)
            .apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("edit_email_error_code", errorCode)
                putExtra("edit_email_asset_id", assetToUpdate)
                putExtra("edit_email_address", userEmail)
            }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Failure in edit email to vault, retry again")
        }
        startActivity(intent)
        finish()
    }

    private fun reportEmailRetry(email: String) {
        vaultViewModel.trackEditRetryScreen(email, "Identity-Retry_Edit_Email_From_Error")
    }

    private fun trackEditEvent(email: String, eventAction: String, error: String, action: String) {
        vaultViewModel.trackEditResult(email, "Identity-Retry_Edit_Email_From_Error", eventAction, error, action)
    }

    private fun reportBackPressed(email: String) {
        vaultViewModel.trackEditBackPressed(email, "Identity-Retry_Edit_Email_From_Error")
    }

    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                resources.getColor(R.color.text_emphatic_on_dark)
            ),
        ) {
            // The dialog callback only logs; it starts no retry.
            logNoInternet(this)
        }.show(supportFragmentManager, "Show no internet dialog")
    }
}
