/*
 * Sends enrolment requests through the Retrofit APIServices built by IdentityNetwork, each call
 * returning a new LiveData that ends in a success or error NetworkResponse. enroll sends the given
 * email with its monitoring status; getEnrollResponse sends the stored primary email and, on
 * status code 1000, records the activation URL and status 2 in IdentityStorage. The remaining
 * methods forward analytics events, each with the email under "label".
 */
package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.data.model.response.ApiResponse
import com.zenrivio.identity.data.network.APIServices
import com.zenrivio.identity.data.network.IdentityNetwork
import com.zenrivio.identity.data.network.response.EnrollResponse
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.utils.storage.IdentityStorage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Enrolment of the user's email in identity monitoring through the partner service, and the
 * analytics events of the enrolment screens.
 */
class IdentityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on first use, so a ViewModel that only tracks events never builds the API client.
     */
    private val service: APIServices by lazy { IdentityNetwork.create(application, APIServices::class.java) }

    /**
     * Enrols the email with the monitoring status ("Enabled" once its owner verified it,
     * "Disabled" before); the answer's code is 1000 when done.
     */
    fun enroll(email: String, monitoringStatus: String): LiveData<NetworkResponse<ApiResponse>> {
        // Starts as loading, so an observer can show progress before the answer arrives.
        val result = MutableLiveData<NetworkResponse<ApiResponse>>(NetworkResponse.loading(null))
        // The body is the JSON object {"email": ..., "status": ...}; the header map sent with it
        // is empty.
        val body = JsonObject()
        body.addProperty("email", email)
        body.addProperty("status", monitoringStatus)
        service.enrollToIdentityService(emptyMap(), body).enqueue(object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    val answer = response.body()
                    // Success needs both a 2xx code and a parsed body: a 204 with no body becomes
                    // an error whose message is "204".
                    result.postValue(if (response.isSuccessful && answer != null) NetworkResponse.success(answer)
                    else NetworkResponse.error(response.code().toString(), null))
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    // A transport failure carries the Throwable's message, which may be null.
                    result.postValue(NetworkResponse.error(t.message, null))
                }
            })
        // Each call returns its own LiveData, so earlier observers never see a later enrolment.
        return result
    }

    /**
     * Enrols the monitored email in identity-theft protection (CSID); once enrolled (code 1000) its
     * activation link is stored and the status is 2 (enrolled: the link opens the service).
     */
    fun getEnrollResponse(): LiveData<NetworkResponse<EnrollResponse>> {
        // No loading value first: the tile takes the first value it gets as the answer.
        val result = MutableLiveData<NetworkResponse<EnrollResponse>>()
        // The email comes from IdentityStorage, not from the caller, so whatever primary email is
        // stored at call time is what gets enrolled.
        val storage = IdentityStorage.getInstance(getApplication())
        val body = JsonObject()
        body.addProperty("email", storage.primaryEmail)
        service.enrollToCSID(emptyMap(), body).enqueue(object : Callback<EnrollResponse> {
            override fun onResponse(call: Call<EnrollResponse>, response: Response<EnrollResponse>) {
                val answer = response.body()
                if (response.isSuccessful && answer != null) {
                    // Only status code 1000 updates storage; any other code, say 1001, is still
                    // posted as a success with storage left as it was.
                    if (answer.statusCode == 1000) {
                        storage.setCsidActivationUrl(answer.activationUrl)
                        storage.setCsidStatus(2)
                    }
                    result.postValue(NetworkResponse.success(answer))
                } else {
                    // A non-2xx answer, or a 2xx with no body, becomes an error holding the HTTP
                    // code as text.
                    result.postValue(NetworkResponse.error(response.code().toString(), null))
                }
            }

            override fun onFailure(call: Call<EnrollResponse>, t: Throwable) {
                result.postValue(NetworkResponse.error(t.message, null))
            }
        })
        return result
    }

    /**
     * The email goes under "label" first; mapOf keeps the last value of a repeated key, so a field
     * named "label" would replace it.
     */
    private fun track(event: String, email: String?, vararg fields: Pair<String, String?>) {
        IdentityAnalytics.tracker.event(getApplication(), event, mapOf("label" to email, *fields))
    }

    fun sendScreenEvent(email: String?, trigger: String, screen: String) =
        track("identity_enroll_screen", email, "trigger" to trigger, "screen" to screen)

    /**
     * category is sent as "action" and flow as "trigger", the same mapping the other life-cycle
     * events use.
     */
    fun sendLifeCycleEvent(email: String?, category: String, flow: String, screen: String) =
        track("identity_enroll_life_cycle", email, "action" to category, "trigger" to flow, "screen" to screen)

    fun sendEnrollmentEvent(email: String?, trigger: String, screen: String) =
        track("identity_enroll", email, "trigger" to trigger, "screen" to screen)

    /**
     * action is reported under "result" and error under "reason"; either may be null.
     */
    fun trackEnrollStatus(email: String?, trigger: String, screen: String, action: String?, error: String?) =
        track("identity_enroll_status", email, "trigger" to trigger, "screen" to screen, "result" to action,
            "reason" to error)

    fun trackEnrollSkipped(email: String?, trigger: String, screen: String) =
        track("identity_enroll_skipped", email, "trigger" to trigger, "screen" to screen)

    fun trackEnrollAttempt(email: String?, trigger: String, screen: String) =
        track("identity_enroll_attempt", email, "trigger" to trigger, "screen" to screen)

    /**
     * Adds next under "desired" to the life-cycle keys.
     */
    fun trackEnrollStatusEvent(email: String?, category: String, flow: String, screen: String, action: String?,
                               error: String?, next: String?) =
        track("identity_enroll_status_life_cycle", email, "action" to category, "trigger" to flow, "screen" to screen,
            "result" to action, "reason" to error, "desired" to next)

    fun trackEnrollSkippedEvent(email: String?, category: String, flow: String, screen: String) =
        track("identity_enroll_skipped_life_cycle", email, "action" to category, "trigger" to flow, "screen" to screen)

    fun trackEnrollAttemptEvent(email: String?, category: String, flow: String, screen: String) =
        track("identity_enroll_attempt_life_cycle", email, "action" to category, "trigger" to flow, "screen" to screen)
}
