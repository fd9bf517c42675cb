/*
 * Drives email enrolment for a FragmentActivity: DarkWebBasicScan picks either the basic one-time
 * breach count or paid monitoring, and results are saved to IdentityStorage. Monitoring enrols,
 * refreshes the vault assets, then fetches the breach count; the basic path waits for a CSP token
 * before fetching breaches. Each outcome, success or error, ends in done, which dismisses the
 * progress dialog, starts the next screen and finishes the activity. The delegate only dismisses
 * progressDialog and never shows it.
 */
package com.zenrivio.activities.identity.delegate

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.activities.identity.activities.DarkWebBasicScanNoBreachActivity
import com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity
import com.zenrivio.activities.identity.dialogs.EnrollProgressDialog
import com.zenrivio.android.logging.Logger
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.CspTokenViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * The enrolment an email screen starts: paid monitoring (enrol, then the breach count) or, for a
 * basic user, the one-time breach count; it stores the outcome and opens the result or error
 * screen, closing the screen it was started from.
 */
class IdentityDelegate(
    private val activity: FragmentActivity,
    private val progressDialog: EnrollProgressDialog,
    private val darkWebBasicScan: DarkWebBasicScan,
    private val vaultViewModel: VaultViewModel
) {
    private val tag = "IdentityDelegate"
    /**
     * Looked up on every access rather than held.
     */
    private val storage get() = IdentityStorage.getInstance(activity)
    private val identityViewModel by lazy { ViewModelProvider(activity)[IdentityViewModel::class.java] }
    private val breachViewModel by lazy { ViewModelProvider(activity)[BreachViewModel::class.java] }

    /**
     * Read from the launching intent under a key that is itself a string resource, then passed on
     * to the basic-scan result screens.
     */
    private val triggerAction: String?
        get() = activity.intent.getStringExtra(activity.getString(R.string.last_trigger_action))

    /** The basic scan where the user gets it, else monitoring. */
    fun enroll(email: String) {
        if (darkWebBasicScan.isBasicScan(activity)) enrollBasicScan(email) else enrollMonitoring(email)
    }

    /** Enrols the email in monitoring; code 1000 means enrolled, then its breaches are counted. */
    private fun enrollMonitoring(email: String) {
        identityViewModel.enroll(email, "Disabled").observe(activity) { res ->
            when (res.status) {
                // A SUCCESS with any other code opens the enrol error screen with that code as
                // text; missing data gives the text "null".
                NetworkResponse.NetworkStatus.SUCCESS -> if (res.data?.code == 1000) {
                    // Stores the email, the public id and the enrolled flag, refreshes the vault's
                    // asset list, then counts breaches.
                    storage.setPrimaryEmail(email)
                    storage.setAssetPublicId(res.data.data?.publicId)
                    storage.setEnrolled(true)
                    vaultViewModel.fetchAssets()
                    countBreaches(email)
                } else {
                    showError(QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(activity)
                        .putExtra("enroll_error_code", "${res.data?.code}"))
                }
                NetworkResponse.NetworkStatus.ERROR -> showError(
                    QuaveVexIntents.IDENTITY_ENROLL_ERROR_ACTIVITY.getIntentObj(activity)
                        .putExtra("enroll_error_code", "${res.message}"))
                else -> {}
            }
        }
    }

    /**
     * As enroll, for a screen that may hold an enrolled email already: the same email is only
     * counted again, another one replaces the enrolled asset.
     */
    fun enroll(previousEmail: String?, email: String) {
        val assetId = storage.assetPublicId
        when {
            // With previous email A and a stored asset id, email A again only recounts breaches,
            // while email B updates that asset. A missing previous email or a missing id enrols
            // from scratch.
            previousEmail.isNullOrEmpty() || assetId.isNullOrEmpty() -> enrollMonitoring(email)
            previousEmail == email -> countBreaches(email)
            else -> vaultViewModel.updateAsset(assetId, email).observe(activity) { res ->
                when (res.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        // Prefers the values the server returned, falling back to the requested
                        // email and the old asset id.
                        storage.setPrimaryEmail(res.data?.value ?: email)
                        storage.setAssetPublicId(res.data?.publicId ?: assetId)
                        countBreaches(email)
                    }
                    NetworkResponse.NetworkStatus.ERROR -> showError(
                        QuaveVexIntents.IDENTITY_EDIT_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
                            .putExtra("edit_email_error_code", "${res.message}")
                            .putExtra("edit_email_asset_id", assetId)
                            .putExtra("edit_email_address", email))
                    else -> {}
                }
            }
        }
    }

    /** The basic user's one-time scan: a breach count under the identity token, no monitoring. */
    fun enrollBasicScan(email: String) {
        val tokens = ViewModelProvider(activity)[CspTokenViewModel::class.java]
        tokens.cspToken.observe(activity) { token ->
            if (token == null) {
                showBasicScanError(email, null)
                return@observe
            }
            breachViewModel.fetchBreaches(email, token)
            breachViewModel.breachResult.observe(activity) { res ->
                when (res?.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        // Missing data counts as 0. Above 0 the breach-found screen opens by class
                        // name; at 0 the no-breach screen opens; both carry triggerAction.
                        val count = res.data ?: 0
                        storage.setBasicScanEmail(email)
                        storage.setBreachCount(count)
                        Logger.d(tag, "basic scan breach count $count")
                        if (count > 0) {
                            showResult("BasicDarkWebBreachFoundActivity",
                                Intent().putExtra(activity.getString(R.string.last_trigger_action), triggerAction))
                        } else {
                            done { DarkWebBasicScanNoBreachActivity.launch(activity, triggerAction) }
                        }
                    }
                    NetworkResponse.NetworkStatus.ERROR -> showBasicScanError(email, res.message)
                    else -> {}
                }
            }
        }
    }

    /** The user turned the enrolment down. */
    fun declineEnrollment(email: String) {
        identityViewModel.trackEnrollSkipped(email, "Catalog_Purchase_screen", "Identity_Enrollment_Upgrade_Screen")
        identityViewModel.trackEnrollSkippedEvent(email, "life_cycle", "onboarding", "Identity_Enrollment_Upgrade_Screen")
    }

    private fun countBreaches(email: String) {
        // On success the breach email is stored and the paid breach screen opens, passing
        // isFromCatalog from the launching intent, or false if it is absent.
        breachViewModel.fetchBreachCount(email)
        breachViewModel.breachCountResponse.observe(activity) { res ->
            when (res?.status) {
                NetworkResponse.NetworkStatus.SUCCESS -> {
                    storage.setBreachEmail(email)
                    done {
                        DarkWebPaidScanBreachActivity.launch(activity, false,
                            activity.intent.getBooleanExtra("isFromCatalog", false))
                    }
                }
                NetworkResponse.NetworkStatus.ERROR -> showError(
                    QuaveVexIntents.IDENTITY_BREACH_COUNT_ERROR_ACTIVITY.getIntentObj(activity)
                        .putExtra("breach_error_code", "${res.message}")
                        .putExtra("breach_error_email", email))
                else -> {}
            }
        }
    }

    private fun showBasicScanError(email: String, code: String?) = showError(
        QuaveVexIntents.IDENTITY_BREACH_COUNT_BASIC_USER_ERROR_ACTIVITY.getIntentObj(activity)
            .putExtra("breach_error_code", code)
            .putExtra("breach_error_email", email))

    /** The breach-found screen is started by name: it is not in the build yet. */
    private fun showResult(screen: String, intent: Intent) =
        showError(intent.setClassName(activity, "com.zenrivio.activities.identity.activities.$screen"))

    /**
     * Setting flags replaces any flags the intent already had; SINGLE_TOP reuses the target if it
     * is already on top.
     */
    private fun showError(intent: Intent) = done {
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        activity.startActivity(intent)
    }

    /** Opens the next screen and closes the one the enrolment started from. */
    private fun done(open: () -> Unit) {
        // The progress dialog is dismissed first, and the next screen starts before this activity
        // finishes, so it is launched from a live activity.
        if (progressDialog.isShowing) progressDialog.dismiss()
        open()
        activity.finish()
    }
}
