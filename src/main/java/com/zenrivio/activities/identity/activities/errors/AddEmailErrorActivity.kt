/*
 * Shows the error screen for a failed attempt to add or update the monitored email, and gives a
 * retry path. onCreate picks the update or add message, fills it with the address held in
 * IdentityStorage, and shows the error code passed in the intent. On retry with a network
 * connection, the update flow only sets a stored flag and closes. The add flow closes if the
 * address is already in the vault, and otherwise calls VaultViewModel.addAsset and watches its
 * result. A failed add starts this same screen again with the new error code, and each step
 * reports a tracking event through the view model.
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
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class AddEmailErrorActivity : BaseErrorActivity() {
    /**
     * Built from the class's simple name; the public tag property returns the same value for the
     * logging inside the dialog and observer lambdas.
     */
    private val TAG: String = AddEmailErrorActivity::class.java.simpleName
    val tag: String
        get() = TAG

    /**
     * Set in onCreate; onClick, onBackPressed and the tracking helpers all use it, so none of them
     * may run before onCreate.
     */
    private lateinit var vaultViewModel: VaultViewModel

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        title = getString(R.string.email_details)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        val currentMailAddress =
            IdentityStorage.getInstance(applicationContext).currentMailAddress
        // Both message templates take the stored address as their argument; only the template
        // differs between the update and add flows.
        if (isUpdateEmailFlow) {
            findViewById<VZWTextView>(R.id.breach_info_text).text =
                String.format(getString(R.string.dwm_update_email_failed_message, currentMailAddress))
        } else {
            findViewById<VZWTextView>(R.id.breach_info_text).text =
                String.format(getString(R.string.dwm_add_email_failed_message, currentMailAddress))
        }
        // Set by showAddEmailError when this screen restarts itself; if the extra is absent, null
        // is passed to the format as is, with no default put in its place.
        val intentExtra = intent.getStringExtra("add_email_error_code")
        findViewById<VZWTextView>(R.id.error_code).text =
            getString(R.string.dwm_error_code, intentExtra)
    }

    /**
     * Uses the same category, action and label as trackRetryStart, so a result event can be
     * matched to the retry that started it; status, message and cause tell success from failure.
     */
    private fun trackAddEmailResult(
        emailAddress: String,
        status: String,
        message: String,
        cause: String
    ) {
        vaultViewModel.trackEvent(
            emailAddress, "life_cycle", "monitor_new_email",
            "Identity-Retry_Add_Email_From_Error", status, message, cause
        )
    }

    private fun trackRetryStart(emailAddress: String) {
        vaultViewModel.trackEvent(
            emailAddress, "life_cycle", "monitor_new_email",
            "Identity-Retry_Add_Email_From_Error"
        )
    }

    /**
     * Starts this same error screen again with the new error code and closes this one.
     */
    private fun showAddEmailError(error: String?) {
        // The replacement screen reads the new code from the same "add_email_error_code" extra
        // that onCreate reads.
        val intent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(this)
        // No animation, so the restart looks like the current screen updating in place.
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("add_email_error_code", error)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Failure in adding an email, show error screen")
        }
        startActivity(intent)
        // Finishing means the old instance is not left below the new one on the back stack.
        finish()
    }

    private val isUpdateEmailFlow: Boolean
        get() {
            // Returns false before any extra is read, so a missing intent counts as the add flow.
            if (intent == null) return false
            val key = getString(R.string.update_email_trigger_action)
            // True only when the extra exists and equals the update flow string; a missing or
            // different value gives the add flow.
            return intent.hasExtra(key) && intent.getStringExtra(key) ==
                    getString(R.string.update_email_flow)
        }

    private fun showNoInternetDialog() {
        val dialogTitle: PrimaryDialogItem = PrimaryDialogItem(
            getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
            getString(R.string.ok_string),
            R.drawable.ic_alert,
            resources.getColor(R.color.text_emphatic_on_dark)
        )
        // The dialog callback only writes a debug log; closing the dialog does not retry.
        val alertDialog =
            PrimaryAlertDialog.newInstance(dialogTitle) {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "No internet connection")
                }
            }
        alertDialog.show(supportFragmentManager, "Show no internet dialog")
    }

    override fun onClick(
        v: View?
    ) {
        // Holds whether the stored address is already in the fetched vault list, not network
        // state. Connectivity is checked separately below.
        val connected = vaultViewModel.isEmailAlreadyAdded(
            IdentityStorage.getInstance(applicationContext).currentMailAddress
        )
        // The !! throws if a null view is passed in; only the retry button is handled, and other
        // views are ignored.
        if (v!!.id == R.id.idtp_enroll_retry) {
            if (NetworkUtils.isNetworkAvailable(applicationContext)) {
                if (isUpdateEmailFlow) {
                    // The update flow makes no network call here; it records the email as added
                    // and closes the screen.
                    IdentityStorage.getInstance(this).isEmailAdded = true
                    finish()
                } else {
                    // When the stored address is already in the vault, the screen closes without
                    // adding again.
                    if (connected) {
                        finish()
                    } else {
                        // The progress shown here is hidden only by the SUCCESS or ERROR branch of
                        // the addAssetToVault observer.
                        showProgress(getString(R.string.adding_email))
                        this.addAssetToVault(IdentityStorage.getInstance(applicationContext).currentMailAddress)
                    }
                }
            } else {
                showNoInternetDialog()
            }
        }
    }

    private fun trackBackPressed(emailAddress: String) {
        vaultViewModel.trackBack(
            emailAddress, "life_cycle", "monitor_new_email",
            "Identity-Retry_Add_Email_From_Error"
        )
    }

    public override fun onBackPressed() {
        // The base handling runs first; the back event is then tracked with the address read fresh
        // from storage.
        super.onBackPressed()
        val currentMailAddress =
            IdentityStorage.getInstance(applicationContext).currentMailAddress
        trackBackPressed(currentMailAddress)
    }

    private fun addAssetToVault(email: String) {
        // The retry start event is sent before the request, so it precedes the success or failure
        // event.
        trackRetryStart(email)
        // The observer is tied to this activity's lifecycle, and a new one is added on each call.
        vaultViewModel.addAsset(email).observe(this) {
            when (it.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    val response: VaultService.AssetResponse =
                        it.data as VaultService.AssetResponse? ?: return@observe
                    IdentityStorage.getInstance(this).assetPublicId = response.publicId
                    trackAddEmailResult(email, "success", "success", "success")
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "Add assets to vault success, now let's get the breach count for the user")
                    }
                    hideProgress()
                    finish()
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "Add assets to vault failed, show error screen to retry")
                    }
                    hideProgress()
                    trackAddEmailResult(
                        email, "failure", it.message.toString(),
                        "add_asset_error_screen"
                    )
                    // A null message becomes the text "null" through toString, both in the
                    // tracking call and in the error code on the next screen.
                    showAddEmailError(it.message.toString())
                }
                // Only logs; the progress shown in onClick stays visible until SUCCESS or ERROR
                // arrives.
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(tag, Log.DEBUG)) {
                        Logger.debug(tag, "adding assets to vault in progress")
                    }
                }
            }
        }
    }
}
