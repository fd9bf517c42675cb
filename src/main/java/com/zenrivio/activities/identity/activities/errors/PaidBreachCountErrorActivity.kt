/*
 * Shows a retry screen when the dark web breach-count request fails, with the user's email and the
 * error code carried in the intent extras. Retry shows the progress dialog and asks the breach
 * view model for a fresh count, then observes its response. Success stores the count and opens the
 * paid breach screen, error relaunches this same screen with the new code, and in-progress only
 * logs. Both final paths finish the activity and then dismiss the progress dialog.
 */
package com.zenrivio.activities.identity.activities.errors

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class PaidBreachCountErrorActivity : BaseErrorActivity() {

    /**
     * Set in onCreate from a required extra; both the retry request and the relaunched error
     * screen reuse it.
     */
    private lateinit var registeredUserEmail: String
    private val identityViewModel: IdentityViewModel by lazy {
        ViewModelProvider(this).get(IdentityViewModel::class.java)
    }
    /**
     * Created lazily, so the provider is only asked once the activity exists;
     * ViewModelProvider(this) returns the same instance for this activity on every call.
     */
    private val breachViewModel: BreachViewModel by lazy {
        ViewModelProvider(this).get(BreachViewModel::class.java)
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.identity_darkweb_title))
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_scan_failed_message)
        // The !! makes a missing email fail at launch with a NullPointerException rather than
        // later, on retry.
        registeredUserEmail = intent.getStringExtra("breach_error_email")!!
        val errorCode: String? = intent.getStringExtra("breach_error_code")
        val errorView = findViewById<VZWTextView>(R.id.error_code)
        // A missing code is shown as "0", so launching without the extra displays the text for
        // code "0".
        val errorCodeValue = errorCode ?: "0"
        errorView.text = getString(R.string.dwm_error_code, errorCodeValue)
    }

    override fun onClick(v: View?) {
        // Only the retry button is handled here; other clicks do nothing.
        if (v!!.id == R.id.idtp_enroll_retry) {
            progressDialog.show()
            fetchBreachCount(registeredUserEmail)
        }
    }

    private fun fetchBreachCount(email: String) {
        breachViewModel.fetchBreachCount(email)
        // The observer is bound to this activity's lifecycle and stops when the activity is
        // destroyed; the one of an earlier retry is removed first.
        breachViewModel.breachCountResponse.removeObservers(this)
        breachViewModel.breachCountResponse.observe(this) { response ->
            when (response?.status) {
                // A null response, or one with no status, is ignored.
                null -> {}
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    // An unchecked cast: a non-Int payload throws ClassCastException, and a null
                    // payload skips storage and is tracked as the string "null".
                    val breachCount = response.data as Int?
                    breachCount?.let { IdentityStorage.getInstance(this).setBreachCount(it) }
                    breachViewModel.trackBreachCount(
                        "Identity-Breach_Count_Error_Screen",
                        breachCount.toString(),
                        "success"
                    )
                    openBreachCountScreen()
                    Logger.d(
                        "BreachCountErrorActivity",
                        "Breach count api success, $breachCount"
                    )
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    Logger.d(
                        "BreachCountErrorActivity",
                        "Error in getting breach count api, show error screen to retry"
                    )
                    // The failure label is "failure" with the message appended directly, e.g.
                    // message "timeout" gives "failuretimeout".
                    breachViewModel.trackBreachCount(
                        "Identity-Breach_Count_Error_Screen",
                        "",
                        "failure" + response.message
                    )
                    // toString() turns a null message into the text "null", which then appears as
                    // the code on the relaunched screen.
                    showBreachErrorScreen(response.message.toString())
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    Logger.d(
                        "BreachCountErrorActivity",
                        "getting breach count api in progress"
                    )
                }

            }
        }
    }

    /**
     * The extras use the same keys onCreate reads, so they must stay in step. The screen opens
     * again with the new code, and this one closes.
     */
    private fun showBreachErrorScreen(errorCode: String?) {
        val intent =
            QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(
                applicationContext
            )
        // Assigning flags replaces any flags the intent already carried with NO_ANIMATION alone.
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        intent.putExtra("breach_error_email", registeredUserEmail)
        Logger.d(
            "BreachCountErrorActivity",
            "Error is breach count api, show breach error screen"
        )
        startActivity(intent)
        finish()
        // Runs after finish(); dismissProgressDialog checks isShowing, so a dialog already closed
        // is left alone.
        dismissProgressDialog()
    }

    private fun openBreachCountScreen() {
        this.let {
            EnrollProgressDialog(it).dismiss()
        }
        Logger.d(
            "BreachCountErrorActivity",
            "Success in breach count api, show breach count screen"
        )
        this.let { DarkWebPaidScanBreachActivity.launch(it, false, false) }
        this.finish()
        dismissProgressDialog()
    }

    /**
     * The isShowing guard lets both result paths call this without dismissing twice.
     */
    fun dismissProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }
}
