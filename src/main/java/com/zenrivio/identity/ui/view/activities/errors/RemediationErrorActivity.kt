/*
 * Shows a remediation failure on the shared error layout with the "not now" option hidden, and
 * prints an error code taken from the launching intent or, when that extra is null or empty, from
 * the state manager. Retry finishes with RESULT_CANCELED, and back sets the same result after
 * calling super, so callers treat both as a cancel.
 */
package com.zenrivio.identity.ui.view.activities.errors

import android.os.Bundle
import android.view.View
import com.zenrivio.identity.R
import com.zenrivio.identity.core.state.DwsStateManager
import com.zenrivio.verizon.view.VZWTextView

class RemediationErrorActivity : BaseErrorActivity() {

    private val logTag: String = RemediationErrorActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_remediation_failed_message)

        var errorCode = intent.getStringExtra("remediation_error_code")
        if(errorCode.isNullOrEmpty()) {
            errorCode = DwsStateManager.getInstance(this).errorCode
        }
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code, errorCode)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.idtp_enroll_retry) {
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
