/*
 * Shows the failure of an email edit in the vault and lets the user retry it. onCreate reads the
 * address, the asset id and the error code from the intent and at once calls retryEdit on
 * VaultViewModel. A retry tap calls updateAsset and observes the result. Success saves the
 * outcome, marks the email updated and closes; an error saves the failure and replaces this screen
 * with a new instance carrying the new code. Going back calls discardEdit for the address.
 */
package com.zenrivio.identity.ui.view.activities.errors

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.R
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

class EditEmailErrorActivity : BaseErrorActivity() {

    private val logTag = EditEmailErrorActivity::class.java.simpleName
    private lateinit var breachDetailsRepository: BreachDetailsRepository
    private lateinit var vaultViewModel: VaultViewModel
    /**
     * This and assetToUpdate come from required extras and are passed on unchanged by
     * launchEditEmailError, so every relaunched instance can read them with !!.
     */
    private lateinit var userEmail: String
    private lateinit var assetToUpdate: String

    fun getLogTag(): String {
        return logTag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachDetailsRepository = BreachDetailsRepository(applicationContext)
        title = getString(R.string.email_details)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        userEmail = intent.getStringExtra("edit_email_address")!!
        assetToUpdate = intent.getStringExtra("edit_email_asset_id")!!
        // getString already substitutes the address into the message, so String.format receives
        // the finished text.
        findViewById<VZWTextView>(R.id.breach_info_text).text = String.format(getString(R.string.dwm_add_email_failed_message, userEmail))
        val errorCode = intent.getStringExtra("edit_email_error_code")
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code, errorCode)
        // Runs on every creation, including each relaunch after a failed retry, so retryEdit is
        // called once per error screen shown.
        retryVaultEdit(userEmail)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                showProgressDialog(getString(R.string.editing_email))
                // The asset id goes in as the first argument and the address as the second,
                // filling updateEmailInVault's email and newEmail parameters in that order.
                updateEmailInVault(assetToUpdate, userEmail)
            }
        }
    }

    private fun updateEmailInVault(email: String, newEmail: String) {
        // Each call adds an observer to whatever updateAsset returns, tied to this activity's
        // lifecycle.
        vaultViewModel.updateAsset(email, newEmail).observe(this,
                Observer<NetworkResponse<VaultService.AssetResponse>> { response ->
                    when (response.status) {

                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.log(logTag, "Edit assets from vault success")
                            }

                            saveEmailToVault(newEmail, "success", "success", "success")
                            // The value marked is the first argument, which onClick fills with the
                            // asset id.
                            breachDetailsRepository.markEmailUpdated(email)
                            dismissProgressDialog()
                            finish()
                        }

                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.log(logTag, "Edit of assets from vault failed, show error screen to retry")
                            }

                            // The dialog is closed before the relaunch because this activity
                            // finishes right after.
                            dismissProgressDialog()
                            // error!! throws if an ERROR response carries no error text; the same
                            // text is saved here and shown by the next screen.
                            saveEmailToVault(newEmail, "failure", response.error!!, "retry_edit_email")
                            launchEditEmailError(response.error!!)
                        }

                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.log(logTag, "Edit assets from vault in progress")
                            }
                        }
                    }
                })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling and discards the edit for the address this screen
        // was showing.
        discardEmailEdit(userEmail)
    }

    /**
     * Restarts this same screen with the new code plus the unchanged asset id and address, then
     * finishes the current one so failed retries do not pile up.
     */
    private fun launchEditEmailError(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY.getIntentObj(this)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("edit_email_error_code", errorCode)
        intent.putExtra("edit_email_asset_id", assetToUpdate)
        intent.putExtra("edit_email_address", userEmail)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "Failure in edit email to vault, retry again")
        }
        startActivity(intent)
        finish()
    }


    private fun retryVaultEdit(email: String) {
        vaultViewModel.retryEdit(email, "Identity-Retry_Edit_Email_From_Error")
    }

    /**
     * All three vault helpers tag their call with the same screen name; status, error and method
     * pass through as given, for example success, success, success after a good edit.
     */
    private fun saveEmailToVault(email: String, status: String, error: String, method: String) {
        vaultViewModel.saveAsset(email, "Identity-Retry_Edit_Email_From_Error", status, error, method)
    }

    private fun discardEmailEdit(email: String) {
        vaultViewModel.discardEdit(email, "Identity-Retry_Edit_Email_From_Error")
    }
}
