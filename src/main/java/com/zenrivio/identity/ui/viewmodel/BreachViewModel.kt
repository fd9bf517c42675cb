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
}
