/*
 * Shows an error screen after an email could not be removed, filling its text from the email,
 * asset id and error code passed in the launching intent, and lets the user retry the removal. A
 * retry asks the vault view model to delete the asset and observes the result. On success it
 * clears the stored breach details for that asset, sends a local broadcast and closes. On error it
 * opens the remove-email error screen again with the new message and closes this one. Retry,
 * result and back-press events are all sent under one event name.
 */
package com.zenrivio.activities.identity.activities.errors

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class RemoveEmailErrorActivity: BaseErrorActivity()
{
    val logTag: String = RemoveEmailErrorActivity::class.java.simpleName
    /**
     * Read from the intent in onCreate; when the extra is missing this stays null and a retry tap
     * makes no delete call.
     */
    private var assetId: String ?= null
    private var userEmail: String?= null
    lateinit var identityViewModel: IdentityViewModel
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachDetailsRepository : BreachDetailsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachDetailsRepository = BreachDetailsRepository(applicationContext)

        setTitle(getString(R.string.email_details))
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        // Stays null if the extra is absent, which later reaches the analytics calls as the text
        // "null" through toString().
        userEmail = intent.getStringExtra("remove_email")
        findViewById<VZWTextView>(R.id.breach_info_text).text = String.format(getString(R.string.dwm_add_delete_failed_message,userEmail))
        assetId = intent.getStringExtra("remove_email_assetId")
        val errorCode = intent.getStringExtra("remove_email_error_code")
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code,errorCode)
    }

    override fun onClick(view: View?) {
            // The double-bang throws if the click arrives with a null view; only the retry button
            // id is handled, other ids do nothing.
            when(view!!.id) {
                R.id.idtp_enroll_retry -> {
                    showProgress(getString(R.string.remove_email))
                    assetId?.let { deleteAssetFromVault(it) }
                }
            }
        }

    /**
     * Observe Delete vault API
     */
    private fun deleteAssetFromVault(assetPublicId: String) {
        trackRemoveRetry(userEmail.toString())
        // Observing with this activity as lifecycle owner means each status update is delivered
        // only while the screen is active, and the branch below runs once per emitted status.
        vaultViewModel.deleteAsset(assetPublicId).observe(this) {
            when (it.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "Delete assets from vault success, now let's get the breach count for the user")
                    // On success the same word fills the result, reason and fix fields of the
                    // event.
                    trackRemoveResult(userEmail.toString(),"success","success","success")
                    //remove the deleted breaches
                    breachDetailsRepository.clearBreachDetails(assetPublicId)
                    // Sent after the cached breach details are cleared and before finish, so the
                    // screen closes only once listeners have been notified.
                    broadcastRemovedAsset()
                    finish()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "Delete assets from vault failed, show error screen to retry")
                    hideProgress()
                    // The message may be null; trackRemoveResult turns it into an empty string
                    // before sending.
                    trackRemoveResult(userEmail.toString(),"failure",it.message,"retry_remove")
                    showErrorScreen(it.message)
                }
                // Only logs here, because the progress indicator was already shown when retry was
                // tapped.
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.log(logTag, "Delete assets from vault in progress")
                }
            }
        }
    }

    private fun broadcastRemovedAsset() {
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.log(logTag, "removed email successfully")
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // Carries no extras, so receivers learn that some asset was removed but not which one.
        localBroadcastManager.sendBroadcast(Intent("REMOVED_ASSET_FROM_VAULT"))
    }

    /**
     * UI Methods
     */
    private fun showErrorScreen(errorCode: String?)
    {
        // setFlags replaces any flags on the intent with only no-animation, so swapping one error
        // screen for the next shows no transition.
        val intent = QuaveVexIntents.IDENTITY_REMOVE_EMAIL_ERROR_ACTIVITY.getIntentObj(this).setFlags(
            Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("remove_email",userEmail)
        // The error message from the failed call is passed as the new error code shown on the next
        // screen.
        intent.putExtra("remove_email_error_code",errorCode)
        intent.putExtra("remove_email_assetId",assetId)
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.log(logTag, "Failure in remove email, show error screen")
        startActivity(intent)
        // Finishing here keeps one error screen on the back stack instead of stacking one per
        // failed retry.
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        trackBackPress(userEmail.toString())
    }


    /**
     * Vertical: Identity
     * Tracks: "Identity-Retry_Remove_Email_From_Error"
     */
    private fun trackRemoveRetry(userEmail: String) {
        vaultViewModel.sendRetryEvent(userEmail, "Identity-Retry_Remove_Email_From_Error")
    }

    /**
     * Vertical: Identity
     * Tracks: "Identity-Retry_Remove_Email_From_Error"
     */
    private fun trackRemoveResult(
        userEmail: String,
        result: String,
        reason: String?,
        fix: String){
        // A null reason becomes an empty string, so the event always gets a non-null reason.
        vaultViewModel.sendRemoveResultEvent(
            userEmail,
            "Identity-Retry_Remove_Email_From_Error",
            result,
            reason.orEmpty(),
            fix)
    }

    /**
     * Vertical: Identity
     * Tracks: "Identity-Retry_Remove_Email_From_Error"
     */
    private fun trackBackPress(
        userEmail: String) {
        vaultViewModel.sendBackPressEvent(userEmail , "Identity-Retry_Remove_Email_From_Error")
    }
}
