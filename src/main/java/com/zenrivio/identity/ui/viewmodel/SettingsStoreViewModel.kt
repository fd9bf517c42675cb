/*
 * Reads and writes the alert settings through the Retrofit SettingsStoreApi built by
 * IdentityNetwork. fetchSettings and updateSettings share one helper that calls the
 * SettingsStoreCallback's onProgress first, then either the caller's result handler or onFailure
 * once the request completes. updatePreferredEmail answers through a LiveData status instead of
 * the callback. Analytics events go to IdentityAnalytics.
 */
package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.data.network.IdentityNetwork
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.callback.SettingsStoreCallback
import com.zenrivio.sdk.settingsstore.Settings
import com.zenrivio.sdk.settingsstore.SettingsStoreApi
import com.zenrivio.sdk.settingsstore.error.SettingsStoreError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The identity alert settings (email and push) in the user's settings store.
 */
class SettingsStoreViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built on first use from the Application.
     */
    private val api: SettingsStoreApi by lazy { IdentityNetwork.create(application, SettingsStoreApi::class.java) }

    fun fetchSettings(callback: SettingsStoreCallback) {
        // The parsed body goes to onSettingsFetched and may be null when the answer had none.
        call(callback, { api.getSettings() }) { callback.onSettingsFetched(it) }
    }

    /** Stores both alert settings; trigger names the flow the change came from. */
    fun updateSettings(emailEnabled: Boolean, pushEnabled: Boolean, trigger: String, callback: SettingsStoreCallback) {
        // Each value is sent as a string, so true becomes "true"; trigger is stored as a setting
        // of its own next to the two switches.
        val settings = Settings(listOf(Settings.Setting("email_enabled", emailEnabled.toString()),
            Settings.Setting("push_enabled", pushEnabled.toString()), Settings.Setting("trigger", trigger)))
        // The answer's body is not read; a 2xx answer alone counts as success.
        call(callback, { api.putSettings(settings) }) { callback.onSuccess() }
    }

    private fun call(callback: SettingsStoreCallback, request: () -> Call<Settings>, done: (Settings?) -> Unit) {
        // Called synchronously before the request is queued, so the caller sees progress before
        // any result.
        callback.onProgress()
        request().enqueue(object : Callback<Settings> {
                override fun onResponse(call: Call<Settings>, response: Response<Settings>) {
                    // A non-2xx answer becomes a SettingsStoreError with the HTTP code, its
                    // message and the error body text, which is null when there is none.
                    if (response.isSuccessful) done(response.body())
                    else callback.onFailure(SettingsStoreError(SettingsStoreError.Status(response.code(), response.message()),
                        response.errorBody()?.string()))
                }

                override fun onFailure(call: Call<Settings>, t: Throwable) {
                    // A transport failure is reported with status -1, the Throwable's message and
                    // its toString().
                    callback.onFailure(SettingsStoreError(SettingsStoreError.Status(-1, t.message), t.toString()))
                }
            })
    }

    private fun track(event: String, vararg fields: Pair<String, String?>) {
        IdentityAnalytics.tracker.event(getApplication(), event, mapOf(*fields))
    }

    /**
     * The switch state is sent as "true" or "false" under "label".
     */
    fun sendEmailSettingEvent(enabled: Boolean) = track("identity_email_alert_setting", "label" to enabled.toString())

    fun sendPushSettingEvent(enabled: Boolean) = track("identity_push_alert_setting", "label" to enabled.toString())

    /**
     * key goes under "action" and reason under "reason", next to the switch state.
     */
    fun sendSettingFailureEvent(enabled: Boolean, key: String, reason: String) =
        track("identity_alert_setting_failure", "label" to enabled.toString(), "action" to key, "reason" to reason)

    /** Stores the preferred email with both alert settings; the answer comes as a status. */
    fun updatePreferredEmail(email: String, emailEnabled: Boolean, pushEnabled: Boolean, trigger: String):
            LiveData<DWMServiceStatus> {
        // Starts IN_PROGRESS and ends SUCCESS on any 2xx answer, FAILURE on any other code or on a
        // transport failure; the body is not read.
        val status = MutableLiveData(DWMServiceStatus.IN_PROGRESS)
        // The preferred email, both switches and the trigger go in one request.
        val settings = Settings(listOf(Settings.Setting("preferred_email", email),
            Settings.Setting("email_enabled", emailEnabled.toString()),
            Settings.Setting("push_enabled", pushEnabled.toString()), Settings.Setting("trigger", trigger)))
        api.putSettings(settings).enqueue(object : Callback<Settings> {
            override fun onResponse(call: Call<Settings>, response: Response<Settings>) {
                status.postValue(if (response.isSuccessful) DWMServiceStatus.SUCCESS else DWMServiceStatus.FAILURE)
            }

            override fun onFailure(call: Call<Settings>, t: Throwable) {
                status.postValue(DWMServiceStatus.FAILURE)
            }
        })
        return status
    }

    /**
     * from goes under "label" and to under "desired"; the event name comes from the caller.
     */
    fun reportStatusChange(event: String, category: String, screen: String, from: String?, to: String?) =
        track(event, "action" to category, "screen" to screen, "label" to from, "desired" to to)

    fun reportStatusChangeResult(event: String, category: String, screen: String, from: String?, to: String?,
                                 result: String) =
        track(event, "action" to category, "screen" to screen, "label" to from, "desired" to to, "result" to result)
}
