package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenrivio.identity.analytics.BreachHistoryTrigger
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.data.network.IdentityTokenProvider
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.sdk.dws.builder.DWSBuilder
import com.zenrivio.sdk.dws.ids.BreachDetailsService
import com.zenrivio.identity.data.repository.BreachEmailRepository
import com.zenrivio.identity.ui.data.BreachType
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.DWSBreachDetails
import com.zenrivio.identity.utils.storage.AssetTypeResolver
import com.zenrivio.sdk.dws.ids.AccountBreachesResponse
import com.zenrivio.sdk.dws.ids.BreachDetails
import com.zenrivio.sdk.dws.ids.BreachDetailsResponse
import com.zenrivio.sdk.dws.ids.RemediateService
import com.zenrivio.sdk.dws.ids.RemediationInfo
import com.zenrivio.sdk.dws.ids.SensitiveBreachDetailsResponse
import android.content.Context
import androidx.lifecycle.Observer
import java.util.UUID

/**
 * The breach count of an email through the DWS SDK, for the enrolment result screens.
 */
class BreachViewModel(application: Application) : AndroidViewModel(application) {

    private val breachCount = MutableLiveData<NetworkResponse<Int>>()

    /** The last fetched count: the number of breaches, or the error's HTTP status. */
    val breachCountResponse: LiveData<NetworkResponse<Int>> = breachCount

    /** Counts the monitored email's breaches; the count is also stored for the result screen. */
    fun fetchBreachCount(email: String) {
        breachCount.value = NetworkResponse.loading(null)
        val request = BreachDetailsService.BreachCountRequest(
            BreachDetailsService.Claim(email, BreachDetailsService.Type.EMAIL),
            BreachDetailsService.APIHeaderContext(UUID.randomUUID().toString(), null))
        DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getBreachDetailsService()
            .getBreachCount(request, countInto(breachCount) { IdentityStorage.getInstance(getApplication()).setBreachCount(it) })
    }

    private val basicCount = MutableLiveData<NetworkResponse<Int>>()

    /** The last basic-scan count: the number of breaches, or the error's HTTP status. */
    val breachResult: LiveData<NetworkResponse<Int>> = basicCount

    /** The one-time breach count of a user without monitoring, authorised by the identity token. */
    fun fetchBreaches(email: String, token: String) {
        basicCount.value = NetworkResponse.loading(null)
        val request = BreachDetailsService.BasicUserBreachCountRequest(
            BreachDetailsService.Claim(email, BreachDetailsService.Type.EMAIL), token,
            BreachDetailsService.APIHeaderContext(UUID.randomUUID().toString(), null))
        DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getBreachDetailsService()
            .getBreachCountForBasicUser(request, countInto(basicCount))
    }

    private fun countInto(target: MutableLiveData<NetworkResponse<Int>>, counted: (Int) -> Unit = {}) =
        object : BreachDetailsService.BreachesCountListener {
            override fun onSuccess(breachCountResponse: BreachDetailsService.BreachCountResponse) {
                counted(breachCountResponse.totalBreaches)
                target.postValue(NetworkResponse.success(breachCountResponse.totalBreaches))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                target.postValue(NetworkResponse.error(errorCode.toString(), null))
            }
        }

    fun trackBreachCount(screen: String, count: String, result: String) {
        IdentityAnalytics.tracker.event(getApplication(), "identity_breach_count",
            mapOf("screen" to screen, "label" to count, "result" to result))
    }

    /** What a breach exposed besides the item itself: the labels of its flagged kinds of data. */
    fun getInfoStolen(breachInfo: com.zenrivio.dws.einstein.data.BreachInfo): ArrayList<String> {
        val stolen = ArrayList<String>()
        if (breachInfo.flags?.hasPhoneNumber == true) {
            stolen.add(getApplication<Application>().getString(com.quavevex.suite.R.string.identity_protection_phone_number))
        }
        if (breachInfo.flags?.hasPassword == true) {
            stolen.add(getApplication<Application>().getString(com.quavevex.suite.R.string.identity_info_password))
        }
        return stolen
    }

    private var historyTrigger: BreachHistoryTrigger? = null

    /** Loads the monitored items' breach history; the status ends in SUCCESS or FAILURE. */
    fun fetchBreachHistory(trigger: BreachHistoryTrigger): LiveData<DWMServiceStatus> {
        historyTrigger = trigger
        val status = MutableLiveData(DWMServiceStatus.IN_PROGRESS)
        BreachDetailsRepository(getApplication()).getBreachHistory(1) { bundle ->
            status.postValue(if (DataMapper().isSuccess(bundle)) DWMServiceStatus.SUCCESS else DWMServiceStatus.FAILURE)
        }
        return status
    }

    fun trackBreachHistoryResult(trigger: String, screen: String) {
        IdentityAnalytics.tracker.event(getApplication(), "identity_breach_history",
            mapOf("screen" to screen, "trigger" to trigger, "reason" to (historyTrigger?.name ?: "")))
    }

    // The account's breach history through the DWS SDK: every monitored item's breaches, those not
    // yet addressed and those addressed, for the breach lists and the email list's counts.

    private fun breachService() =
        DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getBreachDetailsService()

    private fun header() = BreachDetailsService.APIHeaderContext(UUID.randomUUID().toString(), null)

    private val openBreaches = MutableLiveData<ArrayList<DWSBreach?>>()
    private val recentOpenBreaches = MutableLiveData<ArrayList<DWSBreach?>>()
    private val alphabeticalOpenBreaches = MutableLiveData<ArrayList<DWSBreach?>>()
    private val addressedBreaches = MutableLiveData<ArrayList<DWSBreach>>()
    private val recentAddressedBreaches = MutableLiveData<ArrayList<DWSBreach>>()
    private val alphabeticalAddressedBreaches = MutableLiveData<ArrayList<DWSBreach>>()

    /** The breaches not yet addressed, as loaded. */
    @get:JvmName("breachListData")
    val breachList: LiveData<ArrayList<DWSBreach?>> = openBreaches

    /** The breaches not yet addressed, newest first. */
    @get:JvmName("mostRecentBreachesData")
    val mostRecentBreaches: LiveData<ArrayList<DWSBreach?>> = recentOpenBreaches

    /** The breaches not yet addressed, by site. */
    @get:JvmName("alphabeticalBreachesData")
    val alphabeticalBreaches: LiveData<ArrayList<DWSBreach?>> = alphabeticalOpenBreaches

    fun getBreachList(): LiveData<ArrayList<DWSBreach?>> = openBreaches

    fun getAddressedBreaches(): LiveData<ArrayList<DWSBreach>> = addressedBreaches

    /** The addressed breaches, newest first. */
    fun getMostRecentBreaches(): LiveData<ArrayList<DWSBreach>> = recentAddressedBreaches

    /** The addressed breaches, by site. */
    fun getAlphabeticalBreaches(): LiveData<ArrayList<DWSBreach>> = alphabeticalAddressedBreaches

    /** Loads the account's breach history; the status ends in SUCCESS or FAILURE (its code kept in IdentityStorage). */
    fun loadBreachHistory(trigger: BreachHistoryTrigger): LiveData<DWMServiceStatus> {
        historyTrigger = trigger
        val status = MutableLiveData(DWMServiceStatus.IN_PROGRESS)
        breachService().getAccountBreaches(BreachDetailsService.AccountBreachesRequest(null, header()),
            object : BreachDetailsService.AccountBreachesListener {
                override fun onSuccess(accountBreachesResponse: AccountBreachesResponse) {
                    keepBreaches(accountBreachesResponse)
                    IdentityStorage.getInstance(getApplication()).setBreachesFetched(true)
                    status.postValue(DWMServiceStatus.SUCCESS)
                }

                override fun onFailure(errorCode: Int, errorMessage: String) {
                    IdentityStorage.getInstance(getApplication()).setBreachErrorCode(errorCode.toString())
                    status.postValue(DWMServiceStatus.FAILURE)
                }
            })
        return status
    }

    private fun keepBreaches(response: AccountBreachesResponse) {
        val emails = BreachEmailRepository(getApplication())
        val breaches = response.breachInfoList.map { info ->
            val remediation = response.remediationInfoList.firstOrNull { it.breachRefId == info.breachRefId }
            val type = if (info.passwordAvailable) BreachType.TXT_PWD_UNKNOWN else BreachType.EMAIL_PII_UNKNOWN
            DWSBreach(emails.getEmailForAsset(info.assetPublicId) ?: "", info.assetPublicId, info, remediation, type,
                isAddressed(remediation))
        }
        publish(breaches)
    }

    private fun publish(breaches: List<DWSBreach>) {
        val open = breaches.filter { !it.isRemediate }
        val addressed = breaches.filter { it.isRemediate }
        openBreaches.postValue(ArrayList<DWSBreach?>(open))
        recentOpenBreaches.postValue(ArrayList<DWSBreach?>(open.sortedByDescending { it.breachInfo.breachDate }))
        alphabeticalOpenBreaches.postValue(ArrayList<DWSBreach?>(open.sortedBy { it.breachInfo.title.lowercase() }))
        addressedBreaches.postValue(ArrayList(addressed))
        recentAddressedBreaches.postValue(ArrayList(addressed.sortedByDescending { it.breachInfo.breachDate }))
        alphabeticalAddressedBreaches.postValue(ArrayList(addressed.sortedBy { it.breachInfo.title.lowercase() }))
        allBreaches = breaches
    }

    private var allBreaches: List<DWSBreach> = emptyList()

    /** A breach counts as addressed once any of its remediation steps was acted on. */
    private fun isAddressed(remediation: RemediationInfo?): Boolean =
        remediation?.remediationStatusList?.any { it.status != RemediateService.Status.NOT_ACTED.value } == true

    private fun openBreachesOf(assetId: String?): List<DWSBreach> =
        allBreaches.filter { !it.isRemediate && it.assetPublicId == assetId }

    /** The count of breaches not yet addressed of each monitored item, by its public id. */
    fun getAssetBreachCounts(): HashMap<String, Int> {
        val counts = HashMap<String, Int>()
        allBreaches.filter { !it.isRemediate }.forEach { counts[it.assetPublicId] = (counts[it.assetPublicId] ?: 0) + 1 }
        return counts
    }

    fun getBreachCount(assetId: String?): Int = openBreachesOf(assetId).size

    /** The item's breaches not yet addressed, as loaded. */
    fun getBreaches(assetId: String?): ArrayList<DWSBreach> = ArrayList(openBreachesOf(assetId))

    fun getBreachesByDate(assetId: String?): ArrayList<DWSBreach> =
        ArrayList(openBreachesOf(assetId).sortedByDescending { it.breachInfo.breachDate })

    fun getBreachesByName(assetId: String?): ArrayList<DWSBreach> =
        ArrayList(openBreachesOf(assetId).sortedBy { it.breachInfo.title.lowercase() })

    fun saveBreachCheckResult(assetId: String, result: String) {
        IdentityAnalytics.tracker.event(getApplication(), "identity_breach_check",
            mapOf("asset" to assetId, "result" to result, "reason" to (historyTrigger?.name ?: "")))
    }

    private val breachDetailsResult = MutableLiveData<NetworkResponse<DWSBreachDetails>>()

    /** The last loaded breach's details with what is known of it from the history. */
    fun getBreachDetailsResult(): LiveData<NetworkResponse<DWSBreachDetails>> = breachDetailsResult

    /** Loads one breach's details; the SDK's answer, or its error code as the message. */
    fun fetchBreachDetails(breachRefId: String, assetPublicId: String, trigger: String):
            LiveData<NetworkResponse<BreachDetailsResponse>> {
        val result = MutableLiveData(NetworkResponse.loading<BreachDetailsResponse>(null))
        breachDetailsResult.value = NetworkResponse.loading(null)
        val request = BreachDetailsService.BreachDetailsRequest(
            BreachDetailsService.ClaimByReference(breachRefId, assetPublicId), header())
        breachService().getBreachDetails(request, object : BreachDetailsService.BreachDetailsListener {
            override fun onSuccess(breachDetailsResponse: BreachDetailsResponse) {
                val details = breachDetailsResponse.breachInfo.firstOrNull()
                if (details == null) {
                    onFailure(404, "no details")
                    return
                }
                val remediation = breachDetailsResponse.remediationInfo.firstOrNull()
                val email = allBreaches.firstOrNull { it.breachInfo.breachRefId == breachRefId }?.emailId
                    ?: BreachEmailRepository(getApplication()).getEmailForAsset(assetPublicId) ?: ""
                breachDetailsResult.postValue(NetworkResponse.success(DWSBreachDetails(email, assetPublicId, remediation,
                    details, AssetTypeResolver.getBreachType(details), isAddressed(remediation))))
                result.postValue(NetworkResponse.success(breachDetailsResponse))
                IdentityAnalytics.tracker.event(getApplication(), "identity_breach_details",
                    mapOf("trigger" to trigger, "breach" to breachRefId, "result" to "success"))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                breachDetailsResult.postValue(NetworkResponse.error(errorCode.toString(), null))
                result.postValue(NetworkResponse.error(errorCode.toString(), null))
                IdentityAnalytics.tracker.event(getApplication(), "identity_breach_details",
                    mapOf("trigger" to trigger, "breach" to breachRefId, "result" to "failure", "error" to errorMessage))
            }
        })
        return result
    }

    /** The breach's sensitive details (its password) after the email code was verified; null when refused. */
    fun verifyPiiOtp(breachRefId: String, assetPublicId: String, transactionKey: String?, otpToken: String?,
                     observer: Observer<BreachDetails?>) {
        val request = BreachDetailsService.SensitiveBreachDetailRequest(
            BreachDetailsService.ClaimByReference(breachRefId, assetPublicId),
            BreachDetailsService.Authentication(otpToken ?: "", transactionKey ?: ""), header())
        breachService().getSensitiveBreachDetails(request, object : BreachDetailsService.SensitiveBreachDetailsListener {
            override fun onSuccess(sensitiveBreachDetailsResponse: SensitiveBreachDetailsResponse) {
                observer.onChanged(sensitiveBreachDetailsResponse.sensitiveBreachInfo.firstOrNull())
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                observer.onChanged(null)
            }
        })
    }

    /** Marks the breach's remediation step with the user's action; on success the breach counts as addressed. */
    fun remediateBreach(breachRefId: String, assetPublicId: String, attribute: String, action: Int):
            LiveData<NetworkResponse<RemediateService.RemediateResponse>> {
        val result = MutableLiveData(NetworkResponse.loading<RemediateService.RemediateResponse>(null))
        val request = RemediateService.RemediateRequest(BreachDetailsService.ClaimByReference(breachRefId, assetPublicId),
            RemediateService.RemediationAttribute(attribute, action), header())
        breachService().getRemediateService().remediate(request, object : RemediateService.RemediateListener {
            override fun onSuccess(remediateResponse: RemediateService.RemediateResponse) {
                publish(allBreaches.map {
                    if (it.breachInfo.breachRefId == breachRefId && it.assetPublicId == assetPublicId) it.copy(isRemediate = true) else it
                })
                result.postValue(NetworkResponse.success(remediateResponse))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                result.postValue(NetworkResponse.error(errorCode.toString(), null))
            }
        })
        return result
    }

    private fun isPasswordBreach(details: BreachDetails): Boolean =
        AssetTypeResolver.getBreachType(details).let { it == BreachType.TXT_PWD_KNOWN || it == BreachType.TXT_PWD_UNKNOWN }

    /** What the breach exposed, for an addressed breach's row. */
    fun formatBreachType(context: Context, details: BreachDetails): String =
        context.getString(if (isPasswordBreach(details)) com.quavevex.suite.R.string.breach_type_password
        else com.quavevex.suite.R.string.breach_type_personal_info)

    /** How the breach was addressed, for an addressed breach's row. */
    fun formatRemediation(context: Context, details: BreachDetails): String =
        context.getString(if (isPasswordBreach(details)) com.quavevex.suite.R.string.breach_remediation_password
        else com.quavevex.suite.R.string.breach_remediation_personal_info)

    /** "Name" when the breach exposed a name, else null. */
    fun getBreachName(context: Context, details: BreachDetails): String? =
        if (details.fullNameAvailable || details.firstNameAvailable || details.lastNameAvailable || details.middleNameAvailable)
            context.getString(com.quavevex.suite.R.string.breach_info_name) else null

    /** "Address" when the breach exposed an address, else null. */
    fun getBreachAddress(context: Context, details: BreachDetails): String? =
        if (details.address1Available || details.address2Available || details.cityAvailable || details.stateAvailable)
            context.getString(com.quavevex.suite.R.string.breach_info_address) else null

    private fun trackBreach(event: String, screen: String, trigger: String, breachRefId: String, vararg fields: Pair<String, String>) {
        IdentityAnalytics.tracker.event(getApplication(), event,
            mapOf("screen" to screen, "trigger" to trigger, "breach" to breachRefId) + fields)
    }

    fun logBreachEvent(screen: String, trigger: String, breachRefId: String, status: String, message: String) =
        trackBreach("identity_breach_remediation_start", screen, trigger, breachRefId, "result" to status, "reason" to message)

    fun logBreachDismissal(screen: String, trigger: String, breachRefId: String) =
        trackBreach("identity_breach_dismissed", screen, trigger, breachRefId)

    fun logBreachAction(screen: String, trigger: String, breachRefId: String, status: String, message: String) =
        trackBreach("identity_breach_remediation", screen, trigger, breachRefId, "result" to status, "reason" to message)
}
