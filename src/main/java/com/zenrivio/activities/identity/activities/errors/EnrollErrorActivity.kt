/*
 * Shows the enrollment error screen and lets the user retry enrollment for the stored current
 * address or skip it. A retry click with the network up shows the loading dialog and observes
 * identityViewModel.enroll. handleEnrollResponse treats only a SUCCESS with code 1000 as enrolled;
 * it then saves the primary email, refreshes vault assets and requests the breach count, whose
 * handler opens the breach results or a breach-count error screen. Any other enroll outcome starts
 * a new enroll error screen with the new code and finishes this one. Analytics name the source
 * screen from trigger extras on the launch intent.
 */
package com.zenrivio.activities.identity.activities.errors

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.elmetor.analytics.api.Track
import com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.android.logging.Logger
import com.zenrivio.app.IntentFactory
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.model.response.ApiResponse
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class EnrollErrorActivity : BaseErrorActivity() {

    /**
     * Public so the companion helpers, which get the activity as a parameter, can log with it.
     */
    val logTag = EnrollErrorActivity::class.java.simpleName

    lateinit var identityViewModel: IdentityViewModel
    /**
     * Assigned only after a successful enrollment in handleEnrollResponse; it is still
     * uninitialized when onCreate finishes.
     */
    lateinit var vaultViewModel: VaultViewModel
    /**
     * Assigned only in loadBreachCount. handleBreachCountResponse uses it, which works because
     * that handler is reached only through loadBreachCount's observer.
     */
    private lateinit var breachViewModel: BreachViewModel
    /**
     * Read once, on first use (the activity has no context while it is constructed). Later
     * changes to the stored address are not picked up by this screen.
     */
    private val currentEmail: String by lazy { IdentityStorage.getInstance(this).currentMailAddress }

    /**
     * Helpers that receive the activity explicitly. Because they sit in the companion, they can
     * still reach private members such as currentEmail, trackDismiss and navigateToDashboard.
     */
    companion object {
        private fun getCurrentEmail(activity: EnrollErrorActivity): String {
            return activity.currentEmail
        }

        private fun trackDismissFromDialog(activity: EnrollErrorActivity, email: String) {
            activity.trackDismiss(email)
        }

        private fun goToDashboardFromDialog(activity: EnrollErrorActivity) {
            activity.navigateToDashboard()
        }

        private fun logNoInternet(activity: EnrollErrorActivity) {
            if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                Logger.debug(activity.logTag, "No internet connection")
            }
        }

        /**
         * Runs for each status the enroll LiveData emits. The response is force-unwrapped, so a
         * null emission throws here; handleBreachCountResponse, by contrast, ignores null.
         */
        private fun handleEnrollResponse(
            activity: EnrollErrorActivity,
            email: String,
            response: NetworkResponse<*>?
        ) {
            when (response!!.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    // Only data that is an ApiResponse with code 1000 counts as enrolled. With
                    // null data the test becomes null == 1000, which is false, so it takes the
                    // failure branch.
                    if ((response.data as ApiResponse?)?.code == 1000) {
                        // The primary email is stored before any follow-up call, so it stays saved
                        // even if the breach count request later fails.
                        IdentityStorage.getInstance(activity).setPrimaryEmail(email)
                        // The last argument becomes the product_notification_permission user
                        // attribute: 1 here and 0 on every failure path.
                        activity.trackEnrollResult(
                            activity.currentEmail,
                            "success",
                            "success",
                            1
                        )

                        // The vault ViewModel is first created here, scoped to this activity, and
                        // told to reload assets; this screen does not observe the result.
                        activity.vaultViewModel = ViewModelProvider(activity)[VaultViewModel::class.java]
                        activity.vaultViewModel.fetchAssets()

                        // Chains into the breach count request. The loading dialog stays up until
                        // openBreachResults or openBreachError dismisses it.
                        activity.loadBreachCount(email)
                        if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                            Logger.debug(
                                activity.logTag,
                                "enroll to identity is successful, call breach count API"
                            )
                        }
                    } else {
                        activity.trackEnrollResult(
                            activity.currentEmail,
                            "failure",
                            (response.data as ApiResponse?)?.message.toString(),
                            0
                        )

                        // With null data, code.toString() yields the text "null", which becomes
                        // the error code shown on the next screen.
                        activity.showEnrollError((response.data as ApiResponse?)?.code.toString())
                        if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                            Logger.debug(
                                activity.logTag,
                                "enroll to identity is failed, show error screen again"
                            )
                        }
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    activity.trackEnrollResult(
                        activity.currentEmail,
                        "failure", response.message.toString(),
                        0
                    )
                    // message.toString() likewise turns a missing message into "null".
                    activity.showEnrollError(response.message.toString())
                    Logger.debug(
                        activity.logTag,
                        "enroll to identity failed, show error screen to retry "
                    )
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    // Only logs; the loading dialog remains until a final status arrives.
                    Logger.debug(activity.logTag, "enroll to identity in progress")
                }
            }
        }

        private fun handleBreachCountResponse(
            activity: EnrollErrorActivity,
            response: NetworkResponse<*>?
        ) {
            // A null response gives a null status here, and it is ignored.
            when (response?.status) {
                null -> {}
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    // The cast accepts an Int or null. A null count is tracked as the text "null".
                    val breachCount = response.data as Int?
                    activity.breachViewModel.trackBreachCount(
                        "Identity_Enrollment_Error_Screen",
                        breachCount.toString(),
                        "success"
                    )
                    activity.openBreachResults()
                    if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                        Logger.debug(
                            activity.logTag,
                            "Breach count api success, $breachCount"
                        )
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> {
                    if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                        Logger.debug(
                            activity.logTag,
                            "Error in getting breach count api, show error screen to retry"
                        )
                    }
                    // Starts the breach-count error screen and finishes this one before tracking
                    // the failure. Tracking still runs because finish does not return early.
                    activity.openBreachError(response.message.toString())
                    // The message is appended with no separator, e.g. a message of "timeout" is
                    // tracked as "failuretimeout".
                    activity.breachViewModel.trackBreachCount(
                        "Identity_Enrollment_Error_Screen",
                        "",
                        "failure" + response.message
                    )
                }
                NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                    if (Logger.isLoggable(activity.logTag, Log.DEBUG)) {
                        Logger.debug(
                            activity.logTag,
                            "getting breach count api in progress"
                        )
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the identity ViewModel exists after onCreate; the vault and breach ViewModels are
        // created later on the success path.
        identityViewModel = ViewModelProvider(this)[IdentityViewModel::class.java]
        // The "not now" option is shown here, and onClick routes it to onNotNowClicked.
        findViewById<VZWTextView>(R.id.error_not_now).visibility = View.VISIBLE
        findViewById<VZWTextView>(R.id.breach_info_text).text = getString(R.string.dwm_enroll_failed_message)

        val errorCode = intent.getStringExtra("enroll_error_code")
        findViewById<VZWTextView>(R.id.error_code).text =
            getString(R.string.dwm_error_code, errorCode)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.idtp_enroll_retry -> {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // Shown before the request; each handler path that leaves the screen dismisses
                    // it.
                    getLoadingDialog().show()
                    // Retry always uses the address that was read once into currentEmail.
                    enrollUser(currentEmail)
                } else {
                    showNoInternetDialog()
                }
            }
            R.id.error_not_now -> onNotNowClicked()
        }
    }

    override fun onBackPressed() {
        // Either way navigateToDashboard runs and finishes this activity before super handles the
        // back press.
        if (isSubscriptionTrigger()) {
            navigateToDashboard()
        } else {
            navigateToDashboard()
        }
        super.onBackPressed()
    }

    private fun enrollUser(email: String) {
        // The attempt is tracked before the request is sent, with the source screen taken from the
        // trigger extras.
        trackEnrollShown(email)
        identityViewModel.enroll(email, "Disabled")
            .observe(this, { enrollResponse: NetworkResponse<*>? ->
                handleEnrollResponse(this, email, enrollResponse)
            })
    }

    private fun loadBreachCount(email: String) {
        breachViewModel = ViewModelProvider(this)[BreachViewModel::class.java]
        breachViewModel.fetchBreachCount(email)
        // The fetch starts before the observer is attached. LiveData gives a new active observer
        // its current value, so a result set in between is still delivered.
        breachViewModel.breachCountResponse.observe(this, { response: NetworkResponse<*>? ->
            handleBreachCountResponse(this, response)
        })
    }

    private fun openBreachResults() {
        getLoadingDialog().dismiss()
        val blockLandingPagePermanently = false
        val showEnrollHeader = false
        // Both false flags pass unchanged to launch. finish then removes this screen, so back does
        // not return to it.
        DarkWebPaidScanBreachActivity.launch(
            this,
            blockLandingPagePermanently,
            showEnrollHeader
        )
        finish()
        getLoadingDialog().dismiss()
    }

    private fun showEnrollError(errorCode: String) {
        getLoadingDialog().dismiss()
        // Starts a fresh enroll error screen with the new code; finishing this instance lets the
        // new one replace it.
        val intent = QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(this)
            .apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("enroll_error_code", errorCode)
            }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Error in enroll or breach count api, show error screen")
        }
        startActivity(intent)
        finish()
        getLoadingDialog().dismiss()
    }

    private fun openBreachError(errorCode: String) {
        // Built from the application context with single-top added. It carries the error and the
        // current address as extras.
        val intent = QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(applicationContext)
            .apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("breach_error_code", errorCode)
                putExtra("breach_error_email", currentEmail)
            }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Error is breach count api, show breach error screen")
        }
        startActivity(intent)
        finish()
        getLoadingDialog().dismiss()
    }

    override fun onNotNowClicked() {
        val d = ConfirmationDialogData(
            getString(R.string.enroll_dialog_title),
            getString(R.string.enroll_dialog_content),
            getString(R.string.ok_lets_do_it),
            getString(R.string.no_will_do_later)
        )
        val dialog = IdentityTwoCTADialog.newInstance(
            d, object : ConfirmationListener2 {
                // Empty listener: the primary choice neither tracks nor navigates.
                override fun onPrimaryButtonClick() {
                    // No action
                }

                override fun onSecondaryButtonClick() {
                    // Only the secondary choice counts as a skip. It tracks the skip for the
                    // current address, then goes to the dashboard.
                    trackDismissFromDialog(this@EnrollErrorActivity, getCurrentEmail(this@EnrollErrorActivity))
                    goToDashboardFromDialog(this@EnrollErrorActivity)
                }
            }
        )
        dialog.show(supportFragmentManager, logTag)
    }

    private fun isSubscriptionTrigger(): Boolean {
        // True only when the launch intent has the subscription trigger extra and its value equals
        // the subscription string resource. Both the key and the value come from resources.
        return (intent != null && intent.hasExtra(getString(R.string.subscription_enroll_trigger_action)) &&
                intent.getStringExtra(getString(R.string.subscription_enroll_trigger_action)) ==
                getString(R.string.subscription_enroll))
    }

    private fun isWhatsNewTrigger(): Boolean {
        // Same check as isSubscriptionTrigger, for the what's-new key and value.
        return (intent != null && intent.hasExtra(getString(R.string.whats_new_enroll_trigger_action)) &&
                intent.getStringExtra(getString(R.string.whats_new_enroll_trigger_action)) ==
                getString(R.string.whats_new_enroll))
    }

    private fun trackEnrollShown(email: String) {
        // Subscription is tested first, so an intent carrying both trigger extras is reported as
        // coming from the upgrade screen. With neither extra, the source is the dashboard.
        when {
            isSubscriptionTrigger() -> {
                identityViewModel.trackEnrollAttempt(
                    email,
                    "Identity_Enrollment_Upgrade_Screen",
                    "Identity_Enrollment_Error_Screen"
                )
            }
            isWhatsNewTrigger() -> {
                identityViewModel.trackEnrollAttempt(
                    email,
                    "Splash_Screen",
                    "Identity_Enrollment_Error_Screen"
                )
            }
            else -> {
                identityViewModel.trackEnrollAttempt(
                    email,
                    "Dashboard_Screen",
                    "Identity_Enrollment_Error_Screen"
                )
            }
        }
        // This event uses currentEmail rather than the email argument. enrollUser passes
        // currentEmail, so both hold the same value on that path.
        identityViewModel.trackEnrollAttemptEvent(
            currentEmail,
            "life_cycle",
            "onboarding",
            "Identity_Enrollment_Error_Screen"
        )
    }

    private fun trackEnrollResult(
        email: String,
        action: String,
        errorMessage: String,
        productNotificationPermission: Int
    ) {
        // Same source-screen choice as trackEnrollShown, with the action and error message added.
        when {
            isSubscriptionTrigger() -> {
                identityViewModel.trackEnrollStatus(
                    email,
                    "Identity_Enrollment_Upgrade_Screen",
                    "Identity_Enrollment_Error_Screen",
                    action,
                    errorMessage
                )
            }
            isWhatsNewTrigger() -> {
                identityViewModel.trackEnrollStatus(
                    email,
                    "Splash_Screen",
                    "Identity_Enrollment_Error_Screen",
                    action,
                    errorMessage
                )
            }
            else -> {
                identityViewModel.trackEnrollStatus(
                    email,
                    "Dashboard_Screen",
                    "Identity_Enrollment_Error_Screen",
                    action,
                    errorMessage
                )
            }
        }
        // Always sends "dismiss" as the last value, whatever the action.
        identityViewModel.trackEnrollStatusEvent(
            email,
            "life_cycle",
            "onboarding",
            "Identity_Enrollment_Error_Screen",
            action,
            errorMessage,
            "dismiss"
        )
        // Records the permission value as a string user attribute, e.g. 1 becomes "1".
        Track.userAttribute()
            .add(
                "product_notification_permission",
                productNotificationPermission.toString()
            ).finish()
    }

    private fun trackDismiss(email: String) {
        // Same source-screen choice for the skip event. It is called only from the not-now
        // dialog's secondary button.
        when {
            isSubscriptionTrigger() -> {
                identityViewModel.trackEnrollSkipped(
                    email,
                    "Identity_Enrollment_Upgrade_Screen",
                    "Identity_Enrollment_Error_Screen",
                )
            }
            isWhatsNewTrigger() -> {
                identityViewModel.trackEnrollSkipped(
                    email,
                    "Splash_Screen",
                    "Identity_Enrollment_Error_Screen",
                )
            }
            else -> {
                identityViewModel.trackEnrollSkipped(
                    email,
                    "Dashboard_Screen",
                    "Identity_Enrollment_Error_Screen",
                )
            }
        }
        identityViewModel.trackEnrollSkippedEvent(
            email,
            "life_cycle",
            "onboarding",
            "Identity_Enrollment_Error_Screen",
        )
    }

    private fun navigateToDashboard() {
        // Builds the dashboard intent by action name. Clear-top with single-top reuses an existing
        // dashboard instance and removes the activities above it.
        val intent: Intent = IntentFactory.get(
            this,
            "mcafee.vzwmms.intent.action.dashboard"
        )
            .setFlags(
                (Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        startActivity(intent)
        finish()
    }

    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(
                getString(R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                resources.getColor(R.color.text_emphatic_on_dark)
            )
        ) {
            // The dialog callback only logs; it starts no retry.
            logNoInternet(this)
        }.show(
            supportFragmentManager,
            "Show no internet dialog"
        )
    }
}
