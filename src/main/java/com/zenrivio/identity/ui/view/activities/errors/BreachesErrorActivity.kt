/*
 * Shows the dark web scan failure message with an error code and hands control back to the screen
 * that started it. The code comes from the breach_error_code extra, or from the errorCode held by
 * DwsStateManager when that extra is missing or empty.
 */
package com.zenrivio.identity.ui.view.activities.errors

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.zenrivio.identity.R
import com.zenrivio.identity.storage.state.DwsStateManager
import com.zenrivio.verizon.view.VZWTextView

class BreachesErrorActivity : BaseErrorActivity() {

    private val logTag = BreachesErrorActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_scan_failed_message)
        var errorCode: String? = intent.getStringExtra("breach_error_code")
        if (errorCode.isNullOrEmpty()) {
            errorCode = DwsStateManager.getInstance(this).errorCode
        }
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code, errorCode)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                // Retry does not repeat the scan here; it only reports RESULT_CANCELED and closes
                // this screen.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
