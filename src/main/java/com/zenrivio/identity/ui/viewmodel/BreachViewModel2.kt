/*
 * Loads the breach history of all monitored items through BreachDetailsRepository into two sorted
 * lists, and answers per-item lookups and counts from those lists. Single breach details,
 * remediation and private details also come from the repository, each posted as a Bundle onto its
 * own LiveData. Private details need a one-time code: verifyBreachOtp checks it with the DWS OTP
 * service, stores the access token and transaction in IdentityStorage, then fetches the details.
 * The lookups read only what loadBreaches last posted, so they return empty lists and zero counts
 * until a load has succeeded.
 */
package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.BreachStatus
import com.zenrivio.dws.einstein.data.breachhistory.BreachHistoryResponse
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.data.network.IdentityTokenProvider
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.identity.utils.storage.AssetTypeResolver
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.sdk.dws.builder.DWSBuilder
import com.zenrivio.sdk.dws.otp.OTPService

/**
 * The breaches of all monitored items (newest first or by title), one breach's details, its
 * private details once the owner's code is verified, and its remediation.
 */
class BreachViewModel2(application: Application, private val repository: BreachDetailsRepository) :
    AndroidViewModel(application) {

    /**
     * Builds its own repository, so a factory that passes only the Application can create this
     * ViewModel; the primary constructor lets a repository be handed in instead.
     */
    constructor(application: Application) : this(application, BreachDetailsRepository(application))

    private val mapper = DataMapper()

    /**
     * Starts at IDEAL before any load; loadBreaches moves it to IN_PROGRESS and then to SUCCESS or
     * FAILURE.
     */
    val serviceStatus = MutableLiveData(DWMServiceStatus.IDEAL)
    val recentBreaches = MutableLiveData<ArrayList<BreachInfo>>()
    val alphabeticalBreaches = MutableLiveData<ArrayList<BreachInfo>>()
    val breachDetailResult = MutableLiveData<Bundle>()
    private val breachData = MutableLiveData<Bundle>()
    /**
     * Renames the JVM getter so it does not clash with getRemediationResult() below, which would
     * otherwise have the same JVM signature.
     */
    @get:JvmName("remediationResultData")
    val remediationResult = MutableLiveData<Bundle>()

    fun getBreachData(): LiveData<Bundle> = breachData

    fun getRemediationResult(): LiveData<Bundle> = remediationResult

    /** Loads the breach history; on failure its error code is kept in IdentityStorage. */
    fun loadBreaches() {
        // Set directly, so this must run on the main thread; the callback uses postValue, which
        // works from any thread.
        serviceStatus.value = DWMServiceStatus.IN_PROGRESS
        repository.getBreachHistory(1) { bundle ->
            if (mapper.isSuccess(bundle)) {
                // The success Bundle carries the history as JSON under "response", parsed here
                // with Gson.
                val breaches = Gson().fromJson(bundle.getString("response"), BreachHistoryResponse::class.java).breaches
                // Dates compare as strings, highest first; a breach without a date counts as the
                // empty string and sorts last.
                recentBreaches.postValue(ArrayList(breaches.sortedByDescending { it.breachDate ?: "" }))
                // Titles compare case-insensitively through lowercase(), and a missing title sorts
                // first as the empty string. Both lists come from the same response, so they hold
                // the same breaches in different orders.
                alphabeticalBreaches.postValue(ArrayList(breaches.sortedBy { (it.title ?: "").lowercase() }))
                serviceStatus.postValue(DWMServiceStatus.SUCCESS)
            } else {
                // Stored before the status changes, so an observer reacting to FAILURE can already
                // read it; it is null when the Bundle has no "error_code".
                IdentityStorage.getInstance(getApplication()).breachErrorCode = bundle.getString("error_code")
                serviceStatus.postValue(DWMServiceStatus.FAILURE)
            }
        }
    }

    fun loadBreach(assetKey: String, breachKey: String) {
        // The repository's Bundle, success or error, is posted unchanged; observers read it
        // through getBreachData().
        repository.getBreachDetail(assetKey, breachKey) { breachData.postValue(it) }
    }

    fun updateBreachStatus(assetKey: String?, breachKey: String, status: BreachStatus) {
        // The status is sent as its enum ordinal, so reordering BreachStatus changes the number
        // sent; a null assetKey is sent as an empty string.
        repository.remediate(assetKey ?: "", breachKey, status.ordinal) { remediationResult.postValue(it) }
    }

    /**
     * Verifies the owner's code for transactionId and, once verified, loads the breach's private
     * details into breachDetailResult (the error Bundle when the code is refused).
     */
    fun verifyBreachOtp(breachRefId: String, assetPublicId: String, assetType: AssetType, email: String,
                        code: String, transactionId: String) {
        // The value goes into email only for EMAIL and into phoneNumber only for PHONE; any other
        // type leaves both null.
        val claim = OTPService.OTPClaim(email = if (assetType == AssetType.EMAIL) email else null,
            phoneNumber = if (assetType == AssetType.PHONE) email else null)
        val request = OTPService.OTPVerifyRequest(claim, OTPService.OTPProperty(OTPService.Scope.Verified, "show_pii"),
            OTPService.OTPSecrets(transactionId, code))
        // The OTP service is taken from DWSBuilder.getInstance on each call, with a new
        // IdentityTokenProvider.
        DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getOTPService().verifyOTP(request, object : OTPService.OTPVerifiedListener {
            override fun onSuccess(otpResponse: OTPService.VerifyOTPResponse) {
                val storage = IdentityStorage.getInstance(getApplication())
                // The access token and transaction are stored before the details are asked for;
                // requestRemediation takes the same pair as arguments when details are fetched
                // later.
                storage.otpAccessToken = otpResponse.accessToken
                storage.transactionKey = transactionId
                // The repository's Bundle for the private details is posted as it comes, success
                // or error.
                repository.getPrivateBreachDetail(breachRefId, assetPublicId, transactionId, otpResponse.accessToken) {
                    breachDetailResult.postValue(it)
                }
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                // A refused code arrives on the same LiveData as the details, told apart by status
                // FAILURE, with error_code as the code in decimal and error_msg as the service's
                // text.
                val bundle = Bundle()
                bundle.putString("status", com.zenrivio.identity.einstein.network.Status.FAILURE.name)
                bundle.putString("error_code", errorCode.toString())
                bundle.putString("error_msg", errorMessage)
                breachDetailResult.postValue(bundle)
            }
        })
    }

    /** Reports a breach's details as viewed, with its kind, once they have loaded. */
    fun updateBreach(breachInfo: BreachInfo, details: com.zenrivio.dws.einstein.data.BreachInfo, trigger: String) {
        // A missing assetKey is sent as an empty string; the breach type comes from
        // AssetTypeResolver applied to the loaded details.
        sendAnalytics("Identity-Breach_Details", trigger, breachInfo.assetKey ?: "", "success", "", breachInfo.breachKey,
            AssetTypeResolver.getBreachType(details).toString(), breachInfo.assetType)
    }

    /** Reports that a breach's details could not be loaded. */
    fun updateBreachError(breachInfo: BreachInfo, trigger: String, errorCode: String) {
        // No details are available here, so breachType keeps its empty default.
        sendAnalytics("Identity-Breach_Details", trigger, breachInfo.assetKey ?: "", "failure", errorCode,
            breachInfo.breachKey, assetType = breachInfo.assetType)
    }

    /**
     * Every breach event goes through track with the same eight keys; only the event name differs.
     */
    fun sendAnalytics(screen: String, trigger: String, assetKey: String, result: String, error: String,
                      breachKey: String, breachType: String = "", assetType: String) {
        track("identity_breach_details_viewed", screen, trigger, assetKey, result, error, breachKey, breachType, assetType)
    }

    /**
     * alertId is reported under "label", where the other breach events put the asset key.
     */
    fun trackRemediationSuccess(screen: String, trigger: String, alertId: String, result: String, error: String,
                                breachKey: String, breachType: String, assetType: String) {
        track("identity_breach_remediated", screen, trigger, alertId, result, error, breachKey, breachType, assetType)
    }

    fun trackRemediation(screen: String, trigger: String, assetKey: String, result: String, error: String,
                         breachKey: String, breachType: String, assetType: String) {
        track("identity_breach_remediation", screen, trigger, assetKey, result, error, breachKey, breachType, assetType)
    }

    private fun track(event: String, screen: String, trigger: String, id: String, result: String, error: String,
                      breachKey: String, breachType: String, assetType: String) {
        IdentityAnalytics.tracker.event(getApplication(), event, mapOf("screen" to screen, "trigger" to trigger,
            "label" to id, "result" to result, "error" to error, "breach" to breachKey, "breach_type" to breachType,
            "asset_type" to assetType))
    }

    /** Loads a breach's private details with the owner's verified code (its token and transaction). */
    fun requestRemediation(breachRefId: String, assetPublicId: String, assetType: AssetType, email: String?,
                           otpAccessToken: String?, transactionKey: String?) {
        // A missing token or transaction key is sent as an empty string; the answer is posted to
        // remediationResult, not breachDetailResult.
        repository.getPrivateBreachDetail(breachRefId, assetPublicId, transactionKey ?: "", otpAccessToken ?: "") {
            remediationResult.postValue(it)
        }
    }

    /** Where the breach happened, when the site is known. */
    fun getPrimaryText(context: android.content.Context, details: com.zenrivio.dws.einstein.data.BreachInfo): String? {
        val site = details.siteName
        // Blank names and the literal texts "unknown" or "null", in any letter case, count as no
        // site, and null is returned.
        if (site.isNullOrBlank() || site.equals("unknown", true) || site.equals("null", true)) return null
        // The site name fills the format argument of the breach_found_on_site string.
        return context.getString(com.quavevex.suite.R.string.breach_found_on_site, site)
    }

    /** What the breach was about. */
    fun getSecondaryText(context: android.content.Context, details: com.zenrivio.dws.einstein.data.BreachInfo): String? =
        details.description

    /**
     * The number of loaded breaches per monitored item, under its value and its masked key (the
     * items' lists show it per row, looked up by what they show).
     */
    fun getBreachCounts(): HashMap<String, Int> {
        // Example: two breaches with assetValue A and assetKey K give {A: 2, K: 2}; when value and
        // key are equal, setOfNotNull keeps one entry so the breach counts once, and a null part
        // is skipped.
        val counts = HashMap<String, Int>()
        // Counts only recentBreaches, so the map is empty until loadBreaches has succeeded.
        recentBreaches.value?.forEach { breach ->
            setOfNotNull(breach.assetValue, breach.assetKey).forEach { counts[it] = (counts[it] ?: 0) + 1 }
        }
        return counts
    }

    /**
     * Zero when nothing is loaded or the item has no breaches.
     */
    fun getBreachCount(asset: String?): Int = getBreaches(asset).size

    /** The loaded breaches of one monitored item (its public id or its value), newest first. */
    fun getBreaches(asset: String?): ArrayList<BreachInfo> =
        ArrayList(recentBreaches.value.orEmpty().filter { it.assetPublicId == asset || it.assetValue == asset })

    /**
     * Same filter as getBreaches over the list sorted by title, so the two results differ only in
     * order.
     */
    fun getBreachesAlphabetical(asset: String?): ArrayList<BreachInfo> =
        ArrayList(alphabeticalBreaches.value.orEmpty().filter { it.assetPublicId == asset || it.assetValue == asset })
}
