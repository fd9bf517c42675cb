/*
 * Error screen shown after removing an email from the vault fails. Retry asks the vault view model
 * to remove the asset again and observes the result. On success it refreshes the breach count,
 * sends a local REMOVED_ASSET_FROM_VAULT broadcast and closes. On error it starts a fresh copy of
 * itself, carrying the email, asset id and server message, then finishes, so each failure replaces
 * the screen. Every analytics call uses the same screen label.
 */
package com.zenrivio.identity.ui.view.activities.errors

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.R
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

class RemoveEmailErrorActivity : BaseErrorActivity() {
    val logTag: String = RemoveEmailErrorActivity::class.java.simpleName

    lateinit var viewModel: IdentityViewModel

    /**
     * Both are read from intent extras in onCreate and passed back into the intent when the screen
     * is relaunched after another failure.
     */
    private var userEmail: String? = null
    private var assetId: String? = null

    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachDetailsRepository: BreachDetailsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)

        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)

        breachDetailsRepository = BreachDetailsRepository(applicationContext)

        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE

        userEmail = intent.getStringExtra("remove_email")
        findViewById<VZWTextView>(R.id.breach_info_text).text = String.format(getString(R.string.dwm_add_delete_failed_message, userEmail))

        assetId = intent.getStringExtra("remove_email_assetId")
        // The code comes only from the intent; after a failed retry it holds the server message
        // from that attempt.
        var errorCode = intent.getStringExtra("remove_email_error_code")
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code, errorCode)
    }

    /**
     * A request is sent only when an asset id came with the intent.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.idtp_enroll_retry) {
            showProgress(getString(R.string.remove_email))
            assetId?.let {
                removeAssetFromVault(it)
            }
        }
    }

    private fun removeAssetFromVault(assetId: String) {
        // toString turns a null email into the text "null" for tracking.
        trackRetryStarted(userEmail.toString())
        // The result is observed with this activity as lifecycle owner, so each status change runs
        // the branch below.
        vaultViewModel.removeAsset(assetId).observe(this, { result ->
            when (result.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(
                            logTag,
                            "Delete assets from vault success, now let's get the breach count for the user"
                        )
                    }
                    trackRemoveResult(userEmail.toString(), "success", "success", "success")
                    // The breach count is refreshed for the removed asset before the broadcast and
                    // finish.
                    breachDetailsRepository.fetchBreachCount(assetId)
                    notifyAssetRemoved()
                    finish()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(
                            logTag,
                            "Delete assets from vault failed, show error screen to retry"
                        )
                    }
                    // On error the screen opens again with the server message tracked and shown as
                    // the error code, so the user can retry again.
                    hideProgress()
                    trackRemoveResult(
                        userEmail.toString(),
                        "failure",
                        result.message!!,
                        "retry_remove"
                    )
                    showErrorScreen(result.message)
                }
                // This status only logs; the progress shown on the retry tap is left as it is.
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(logTag, Log.DEBUG)) {
                        Logger.debug(logTag, "Delete assets from vault in progress")
                    }
                }
                else -> {
                }
            }
        })
    }

    private fun notifyAssetRemoved() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "removed email successfully")
        }
        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent("REMOVED_ASSET_FROM_VAULT"))
    }

    private fun showErrorScreen(errorCode: String?) {
        val intent = QuaveVexIntents.IDENTITY_REMOVE_EMAIL_ERROR_ACTIVITY.getIntentObj(
            this
        )
        // Assigning flags replaces any flags the factory intent had, leaving only NO_ANIMATION so
        // the swap to the new copy is not animated.
        intent.flags =
            Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("remove_email", userEmail)
        intent.putExtra("remove_email_error_code", errorCode)
        intent.putExtra("remove_email_assetId", assetId)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Failure in remove email, show error screen")
        }
        startActivity(intent)
        // Finishing after the start leaves only the new copy of the screen on the back stack.
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        trackBackPressed(userEmail.toString())
    }

    private fun trackRetryStarted(userEmailId: String) {
        vaultViewModel.trackRetryStarted(userEmailId, "Identity-Retry_Remove_Email_From_Error")
    }

    /**
     * On success every text argument is "success"; on error status is "failure", errorCode is the
     * server message and teeErrorDescription is "retry_remove".
     */
    private fun trackRemoveResult(
            userEmailId: String,
            status: String,
            errorCode: String,
            teeErrorDescription: String
    ) {
        vaultViewModel.trackRemoveResult(
            userEmailId,
            "Identity-Retry_Remove_Email_From_Error",
            status,
            errorCode,
            teeErrorDescription
        )

    }

    private fun trackBackPressed(userEmailId: String) {
        vaultViewModel.trackBackPressed(userEmailId, "Identity-Retry_Remove_Email_From_Error")
    }
}
