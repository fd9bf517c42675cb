/*
 * Shows the dark web scan failure screen for a breach count request and lets the user retry it.
 * onCreate reads the registered email and the error code from the launching intent. A retry tap
 * shows the inherited progress dialog, asks BreachViewModel for the count and observes its
 * breachCountResponse. A success stores the count, records the outcome and moves to the breach
 * report screen. An error records it and replaces this screen with a fresh instance carrying the
 * new code; in both cases this activity finishes.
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
import com.zenrivio.activities.identity.activities.errors.BaseErrorActivity
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

class BreachCountErrorActivity : BaseErrorActivity() {

    private lateinit var breachViewModel: BreachViewModel
    lateinit var errorViewModel: IdentityViewModel
    private val logTag = BreachCountErrorActivity::class.java.simpleName
    /**
     * Set in onCreate from the breach_error_email extra and passed into every relaunch of this
     * screen, so each instance has it before a retry reads it.
     */
    private lateinit var registeredUserEmail: String

    fun getLogTag(): String {
        return logTag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        errorViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)

        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.GONE
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_scan_failed_message)
        // The !! makes a launch without breach_error_email fail here, which is why
        // launchErrorActivity puts this extra on each relaunch.
        registeredUserEmail = intent.getStringExtra("breach_error_email")!!
        // Unlike the email, the error code is not asserted and is formatted into dwm_error_code as
        // given.
        val errorCode = intent.getStringExtra("breach_error_code")
        findViewById<VZWTextView>(R.id.error_code).text = getString(R.string.dwm_error_code, errorCode)
    }

    override fun onClick(v: View?) {
        // Only the retry button is handled; any other id passes through the when with no effect.
        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                progressDialog.show()
                fetchBreachCount(registeredUserEmail)
            }
        }
    }

    private fun fetchBreachCount(email: String) {
        // The observer is tied to this activity's lifecycle, so it gets no callbacks after the
        // activity is destroyed; the one of an earlier retry is removed first.
        breachViewModel.fetchBreachCount(email)
        breachViewModel.breachCountResponse.removeObservers(this)
        breachViewModel.breachCountResponse.observe(this,
                object : Observer<NetworkResponse<Int>> {
                    override fun onChanged(networkResponse: NetworkResponse<Int>?) {
                        // A null response has a null status and lands in the empty else branch.
                        when (networkResponse?.status) {
                            NetworkResponse.NetworkStatus.SUCCESS -> {
                                val result = networkResponse!!.data
                                // The count is stored only when data is non-null, but the tracking
                                // and navigation below run either way.
                                result?.let { IdentityStorage.getInstance(this@BreachCountErrorActivity).setBreachCount(result) }
                                breachViewModel.trackBreachCount("Identity-Breach_Count_Error_Screen", result.toString(), "success")
                                openBreachReportScreen()
                                if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.log(logTag, "Breach count api success, $result")
                            }
                            NetworkResponse.NetworkStatus.ERROR -> {
                                if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.log(logTag, "Error in getting breach count api, show error screen to retry")

                                // The message is appended straight after "failure", so a message
                                // "E42" is tracked as "failureE42".
                                breachViewModel.trackBreachCount("Identity-Breach_Count_Error_Screen", "", "failure" + networkResponse!!.message)
                                // The failure message becomes the error code the next instance
                                // displays.
                                launchErrorActivity(networkResponse.message.toString())
                            }
                            NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                                if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.log(logTag, "getting breach count api in progress")
                            }
                            else -> {}
                        }
                    }
                })
    }

    private fun launchErrorActivity(errorCode: String) {
        // Relaunches this same screen rather than updating it in place, carrying the new code and
        // the registered email so the new instance's onCreate finds both extras.
        val intent = QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(applicationContext)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.putExtra("breach_error_code", errorCode)
        intent.putExtra("breach_error_email", registeredUserEmail)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "Error is breach count api, show breach error screen")
        }
        startActivity(intent)
        // Finishing here means each failed retry replaces this screen instead of stacking another
        // copy on top of it.
        finish()
        dismissRetryDialog()
    }

    private fun openBreachReportScreen() {
        IdentityProgressDialog(this).dismiss()
        val intent = QuaveVexIntents.IDENTITY_BREACH_REPORT_ACTIVITY.getIntentObj(this)
        // SINGLE_TOP reuses a report activity already at the top of the task instead of creating a
        // second one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "Success in breach count api, show breach count screen")
        }
        startActivity(intent)
        finish()
        dismissRetryDialog()

    }

    /**
     * Checks isShowing first, so both navigation paths can call it whether or not the dialog is
     * still open.
     */
    fun dismissRetryDialog() {
        if (progressDialog.isShowing)
            progressDialog.dismiss()
    }
}
