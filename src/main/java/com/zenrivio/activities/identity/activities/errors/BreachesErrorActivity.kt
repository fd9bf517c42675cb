/*
 * Shows the error screen for a failed dark web scan. It shows the error code from the intent, or
 * the code saved in IdentityStorage when the intent gives none. Retry closes the screen with
 * RESULT_CANCELED.
 */
package com.zenrivio.activities.identity.activities.errors

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R

/**
 * Error screen shown when a dark web scan fails; retry returns to the caller.
 */
class BreachesErrorActivity : BaseErrorActivity() {
    private val TAG = BreachesErrorActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        title = getString(R.string.identity_darkweb_title)
        findViewById<VZWTextView>(R.id.breach_info_text).text =
            getString(R.string.dwm_scan_failed_message)
        val intentErrorCode = intent.getStringExtra("breach_error_code")
        // A missing or empty extra both fall back to the stored code, so an empty string is never
        // shown as the code.
        val breachErrorCode = if (intentErrorCode.isNullOrEmpty()) {
            IdentityStorage.getInstance(this).breachErrorCode
        } else {
            intentErrorCode
        }

        findViewById<VZWTextView>(R.id.error_code).text =
            getString(R.string.dwm_error_code, breachErrorCode)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.idtp_enroll_retry) {
            // The result is set before finish, so the screen that started this one receives the
            // canceled result.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
