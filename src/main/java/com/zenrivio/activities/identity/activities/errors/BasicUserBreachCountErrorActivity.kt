/*
 * Shows the error screen for a failed breach count fetch for a basic user, and lets the user
 * retry. onCreate reads the email and error code from the intent and starts watching
 * CspTokenViewModel.cspToken. Each non-null token starts BreachViewModel.fetchBreaches and
 * replaces the observer on breachResult. A successful result stores the count and opens the breach
 * found or no breach screen, while an error or a null token updates the error code and uses up one
 * retry. Retry shows the progress dialog and calls the token view model's retry, and the token
 * observer handles whatever value comes next.
 */
package com.zenrivio.activities.identity.activities.errors

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.DashboardActivity
import com.zenrivio.activities.identity.activities.BasicDarkWebBreachFoundActivity
import com.zenrivio.activities.identity.activities.DarkWebBasicScanNoBreachActivity
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.CspTokenViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.securityadvisor.hide
import com.zenrivio.securityadvisor.show
import com.zenrivio.verizon.view.VZWTextView
import com.zenrivio.android.logging.Logger
import com.quavevex.suite.R

/**
 * Error screen shown when fetching the breach count for a basic user fails.
 * Lets the user retry until the retries run out.
 */
class BasicUserBreachCountErrorActivity : BaseErrorActivity() {
    /**
     * Lazy, so the ViewModelProvider is first asked for this view model on first use, once the
     * activity exists.
     */
    private val breachViewModel: BreachViewModel by lazy {
        ViewModelProvider(this)[BreachViewModel::class.java]
    }
    private val cspTokenViewModel: CspTokenViewModel by lazy {
        ViewModelProvider(this)[CspTokenViewModel::class.java]
    }
    /**
     * Read from the required "breach_error_email" extra in onCreate and passed to every
     * fetchBreaches call.
     */
    private lateinit var registeredUserEmail: String

    // Once this drops below zero the final failure state is shown
    private var retriesLeft = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<VZWTextView>(R.id.error_not_now).hide()
        title = getString(R.string.identity_darkweb_title)
        val text = getString(R.string.dwm_enroll_failed_message)
        findViewById<VZWTextView>(R.id.breach_info_text).text = text

        // The !! throws if the screen is started without the email extra.
        registeredUserEmail = intent.getStringExtra("breach_error_email")!!
        val breachErrorCode = intent.getStringExtra("breach_error_code")
        findViewById<VZWTextView>(R.id.error_code).text =
            getString(R.string.dwm_error_code, breachErrorCode ?: "0")

        // LiveData delivers a value it already holds as soon as an observer registers, so a fetch
        // can start right from onCreate.
        observeBreachCount()
    }

    override fun onClick(v: View?) {
        // The !! throws on a null view; ids not listed here are ignored.
        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                retryBreachCheck()
            }
            R.id.error_not_now -> {
                onNotNowClicked()
            }
            R.id.idtp_dashboard ->{
                DashboardActivity.launch(this)
            }
        }
    }

    private fun retryBreachCheck() {
        showProgressDialog()
        cspTokenViewModel.retry()
    }

    private fun showBreachCountError(error: String?) {
        // Counts every failure, including a null token: starting from 3, the fourth failure takes
        // it from 0 to -1 and shows the final state.
        retriesLeft--
        val text = getString(R.string.dwm_error_code, error ?: "0")
        findViewById<VZWTextView>(R.id.error_code).text = text
        Logger.log(LOG_TAG, "Error is breach count api, show breach error screen")
        dismissProgressDialog()
        if (retriesLeft < 0) showEnrollFailedState()
    }

    private fun navigateToBreachResult(totalBreaches: Int) {
        // Any positive count opens the breach found screen; zero opens the no breach screen, and
        // both get the same retry flow string.
        if (totalBreaches > 0) {
            BasicDarkWebBreachFoundActivity.launch(this, getString(R.string.error_retry_breach_results_flow))
        } else {
            DarkWebBasicScanNoBreachActivity.launch(this, getString(R.string.error_retry_breach_results_flow))
        }
        Logger.log(LOG_TAG, "Success in breach count api, show breach count screen")
        finish()
        dismissProgressDialog()
    }

    fun dismissProgressDialog() {
        // Dismissing only when it is showing lets this run on every result path without checking
        // first.
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    fun showProgressDialog() {
        progressDialog.show()
    }

    private fun showEnrollFailedState() {
        findViewById<VZWTextView>(R.id.idtp_enroll_retry).show()
        findViewById<VZWTextView>(R.id.error_not_now).show()
        findViewById<VZWTextView>(R.id.idtp_dashboard).hide()
        findViewById<VZWTextView>(R.id.breach_info_text).text =
            getString(R.string.dwm_enroll_failed_message_basic_user)
    }

    private fun observeBreachCount() {
        // Each non-null token starts a fetch and replaces the breachResult observer registered
        // with this lifecycle.
        cspTokenViewModel.cspToken.observe(this) { token ->
            if (token != null) {
                breachViewModel.fetchBreaches(registeredUserEmail, token)
                // Dropping the earlier observer keeps repeated tokens from stacking observers that
                // would each react to the same result and navigate more than once.
                breachViewModel.breachResult.removeObservers(this)
                breachViewModel.breachResult.observe(this) {
                    when (it?.status) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            // A null value returns without navigating; a value that is not an Int
                            // would fail the cast.
                            val totalBreaches = it.data as Int? ?: return@observe
                            // A count of zero is not written to storage, so the value stored
                            // before stays as it was.
                            if (totalBreaches != 0) {
                                IdentityStorage.getInstance(this).setBreachCount(totalBreaches.toInt())
                            }
                            breachViewModel.trackBreachCount(
                                "Identity-Breach_Count_Error_Screen",
                                totalBreaches.toString(), "success"
                            )
                            navigateToBreachResult(totalBreaches.toInt())
                            Logger.log(LOG_TAG, "Breach count api success, " + totalBreaches.toString())
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            Logger.log(LOG_TAG, "Error in getting breach count api, show error screen to retry")
                            breachViewModel.trackBreachCount(
                                "Identity-Breach_Count_Error_Screen", "",
                                "failure" + it.message
                            )
                            showBreachCountError(it.message.toString())
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            Logger.log(LOG_TAG, "getting breach count api in progress")
                        }
                        else -> {}
                    }
                }
            } else {
                // A null token counts as a failed attempt and shows the code "0".
                showBreachCountError(null)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "BasicUserBreachCountErrorActivity"
    }
}
