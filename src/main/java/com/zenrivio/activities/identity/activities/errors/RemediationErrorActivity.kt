/*
 * Shows the error screen for a failed breach remediation, hiding the not-now option so that retry
 * and back are the only ways out. The error code comes from the "remediation_error_code" extra, or
 * from the code stored in IdentityStorage when the extra is null or empty. Both exits report
 * RESULT_CANCELED to the caller.
 */
package com.zenrivio.activities.identity.activities.errors

import android.os.Bundle
import android.view.View
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R

class RemediationErrorActivity : BaseErrorActivity() {

    private val TAG = RemediationErrorActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        setTitle(getString(R.string.breach_details))
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_remediation_failed_message)
        var errorCode: String? = intent.getStringExtra("remediation_error_code")
        if (errorCode.isNullOrEmpty()) {
            errorCode = IdentityStorage.getInstance(this).breachErrorCode
        }
        val errorView = findViewById<VZWTextView>(R.id.error_code)
        errorView.text = getString(R.string.dwm_error_code, errorCode)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.idtp_enroll_retry) {
            // The result is set before finish() so that the caller receives RESULT_CANCELED in its
            // activity-result callback.
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(RESULT_CANCELED)
        finish()
    }
}
