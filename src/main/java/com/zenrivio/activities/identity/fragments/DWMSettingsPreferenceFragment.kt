/*
 * A settings screen with two checkboxes for email and push alerts, kept in step with a remote
 * settings store through SettingsStoreViewModel. Each resume fetches the settings when a network
 * is available and copies the result into the checkboxes and IdentityStorage. A checkbox change
 * sends an update that carries the new value for that setting and the stored value for the other
 * one. Every request gets a callback from keyedCallback, which records the setting key before
 * forwarding to the shared callback, so the success and failure analytics name the right setting.
 */
package com.zenrivio.activities.identity.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.elmetor.analytics.api.Track
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.data.repository.DWSSettingsRepository
import com.zenrivio.identity.ui.callback.SettingsStoreCallback
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.settingsstore.Settings
import com.zenrivio.sdk.settingsstore.error.SettingsStoreError
import com.quavevex.suite.R

class DWMSettingsPreferenceFragment : BaseSettingsFragment(), Preference.OnPreferenceChangeListener {

    /**
     * Assigned in setupPreferences and later dereferenced with !!, so every handler relies on
     * onCreatePreferences having run first.
     */
    var emailPreference: CheckBoxPreference? = null
    var pushPreference: CheckBoxPreference? = null
    /**
     * Captured in onCreate. The handlers use it with !!, so they assume the fragment is still
     * attached when they run.
     */
    private var hostActivity: Activity? = null
    private var viewModel: SettingsStoreViewModel? = null



    val TAG: String = DWMSettingsPreferenceFragment::class.java.simpleName
    /**
     * Holds "email_enabled" or "push_enabled" for the request whose result is being delivered, so
     * the shared callback knows which analytics event to send. It is empty for the fetch.
     */
    private var currentSettingKey = ""

    /**
     * Sets mAttrPreferences to the identity settings preference XML, which holds the two keys
     * looked up in setupPreferences.
     */
    override fun onInitializeAttributes(context: Context) {
        mAttrPreferences = R.xml.identity_settings_preference
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostActivity = activity

    }

    override fun onCreatePreferences(savedInstanceState: Bundle?) {
        super.onCreatePreferences(savedInstanceState)
        setupPreferences()
    }


    private fun setupPreferences() {
        // The unchecked cast throws if the key is missing from the XML or belongs to another
        // preference type.
        emailPreference = findPreference("identity_email_pref_key") as CheckBoxPreference
        emailPreference!!.onPreferenceChangeListener = this

        pushPreference = findPreference("identity_push_pref_key") as CheckBoxPreference
        pushPreference!!.onPreferenceChangeListener = this

        // ViewModelProvider(this) scopes the view model to this fragment, so it lasts as long as
        // the fragment does.
        viewModel = ViewModelProvider(this)[SettingsStoreViewModel::class.java]

        //Analytics
        sendSettingsScreenEvent()
    }

    override fun onResume() {
        super.onResume()

        // Fetching in onResume re-syncs the checkboxes each time the screen returns. The empty key
        // makes onSuccess and onFailure skip the per-setting analytics events.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            val getSettingsText = getString(R.string.getting_setting)
            this.showProgress(getSettingsText)
            viewModel?.fetchSettings(keyedCallback(""))
        } else {
            showNoInternetDialog()
        }
    }


    /**
     * Always returns true, so the checkbox keeps its new state even offline. The no-internet
     * dialog is handed resetPreferencesAfterNoInternet to put it back. The network is checked
     * again inside the email branch.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

        if (NetworkUtils.isNetworkAvailable(requireContext()))
        {
            when (preference) {
                emailPreference -> {
                    if (NetworkUtils.isNetworkAvailable(requireContext())) {
                        val changingSettingText = getString(R.string.changing_setting)
                        this.showProgress(changingSettingText)
                        // Set before the request. keyedCallback writes the same key again when the
                        // result arrives.
                        currentSettingKey = "email_enabled"
                        // Both settings go out together: the new email value plus the push value
                        // read from IdentityStorage.
                        viewModel?.updateSettings(
                            newValue as Boolean, IdentityStorage.getInstance(hostActivity!!.applicationContext)
                                .isPushAlertEnabled(), FlowTriggerResolver().getTrigger(hostActivity!!.applicationContext), keyedCallback("email_enabled")
                        )

                        // Storage is updated as soon as the request is sent, not on success.
                        // onFailure later overwrites it with the repository values.
                        IdentityStorage.getInstance(hostActivity!!.applicationContext).setEmailAlertEnabled(newValue != false)

                    } else {
                        showNoInternetDialog()
                    }

                }

                pushPreference -> {
                    // Set before the network check, so this key is recorded even when the dialog
                    // is shown instead.
                    currentSettingKey = "push_enabled"
                    if (NetworkUtils.isNetworkAvailable(requireContext())) {
                        val changingSettingText = getString(R.string.changing_setting)
                        this.showProgress(changingSettingText)
                        viewModel?.updateSettings(
                            IdentityStorage.getInstance(hostActivity!!.applicationContext).isEmailAlertEnabled(),
                            newValue as Boolean,
                            FlowTriggerResolver().getTrigger(hostActivity!!.applicationContext), keyedCallback("push_enabled")
                        )

                        //Analytics
                        sendNotificationPermissionAttribute(newValue as Boolean)

                        // Saved immediately, like the email branch. When offline nothing is saved,
                        // so a later reset restores the previous value.
                        IdentityStorage.getInstance(hostActivity!!.applicationContext).setPushAlertEnabled(newValue != false)

                    } else {
                        showNoInternetDialog()
                    }

                }

            }
        }
        else
        {
            showNoInternetDialog()
        }

        return true
    }



    /**
     * Records the permission as the string "1" or "0".
     */
    private fun sendNotificationPermissionAttribute(isEnabled: Boolean) {

        Track.userAttribute()
            .add("product_notification_permission", if (isEnabled) 1.toString() else 0.toString()).finish()

    }

    /**
     * Dismiss handling is delegated to resetPreferencesAfterNoInternet, passed as the dialog's
     * callback.
     */
    private fun showNoInternetDialog() {
        val dialogMessage = getString(R.string.no_internet_connection)
        val okString = getString(R.string.ok_string)
        val icon =
            R.drawable.ic_alert
        val iconColor = hostActivity!!.resources.getColor(R.color.text_emphatic_on_dark)

        PrimaryAlertDialog.newInstance(
            PrimaryDialogItem(dialogMessage, okString, icon, iconColor),
            ::resetPreferencesAfterNoInternet
        ).show(childFragmentManager, "Show no internet dialog")
    }

    /**
     * Restores both checkboxes from IdentityStorage, undoing the change that onPreferenceChange
     * accepted by returning true.
     */
    private fun resetPreferencesAfterNoInternet() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "No internet connection")
        }

        emailPreference!!.isChecked = IdentityStorage.getInstance(hostActivity).isEmailAlertEnabled()
        pushPreference!!.isChecked = IdentityStorage.getInstance(hostActivity).isPushAlertEnabled()
    }

    /**
     * Shared by every request. It reads currentSettingKey, set by keyedCallback, to choose which
     * analytics event to send.
     */
    private val callback: SettingsStoreCallback = object : SettingsStoreCallback {
        override fun onProgress() {
            Logger.log(TAG, "onProgress")
        }

        override fun onSuccess() {
            Logger.log(TAG, "onSuccess")
            // Sends the email or push event with the value now in storage. For a fetch the key is
            // empty and neither event is sent.
            if(currentSettingKey == "email_enabled"){
            viewModel?.sendEmailSettingEvent(IdentityStorage.getInstance(hostActivity!!.applicationContext).isEmailAlertEnabled())
            }else if(currentSettingKey == "push_enabled"){
            viewModel?.sendPushSettingEvent(IdentityStorage.getInstance(hostActivity!!.applicationContext).isPushAlertEnabled())
            }
            hideProgress()
        }

        // Settings missing from the list stay false, and null settings give false for both. A
        // repeated name takes its last value. Example: [push_enabled="TRUE", email_enabled="no"]
        // gives push true and email false.
        override fun onSettingsFetched(settings: Settings?) {
            var emailEnabled = false
            var pushEnabled = false
            val settingsList = settings?.settingList ?: emptyList()
            var i = 0
            while (i < settingsList.size) {

                val attrName: String = settingsList.get(i).name
                if (attrName == "push_enabled") {
                    pushEnabled = settingsList.get(i).value.equals("true", ignoreCase = true)
                }
                else if (attrName == "email_enabled") {
                    emailEnabled = settingsList.get(i).value.equals("true", ignoreCase = true)
                }

                i++
            }

            emailPreference!!.isChecked = emailEnabled
            pushPreference!!.isChecked = pushEnabled

            // The server values replace whatever was stored locally.
            IdentityStorage.getInstance(hostActivity).setEmailAlertEnabled(emailEnabled)
            IdentityStorage.getInstance(hostActivity).setPushAlertEnabled(pushEnabled)

            hideProgress()
        }


        // Falls back to the values from DWSSettingsRepository for both the checkboxes and
        // IdentityStorage. This replaces the value onPreferenceChange stored before the request.
        override fun onFailure(error: SettingsStoreError) {

             if (Logger.isLoggable(TAG, Log.DEBUG)) {
                 Logger.debug(TAG, "onFailure" + error.details)
            }
            val settings = DWSSettingsRepository(hostActivity!!.applicationContext).getSettings()
            emailPreference!!.isChecked = settings.emailEnabled
            pushPreference!!.isChecked = settings.pushEnabled

            IdentityStorage.getInstance(hostActivity).setEmailAlertEnabled(settings.emailEnabled)
            IdentityStorage.getInstance(hostActivity).setPushAlertEnabled(settings.pushEnabled)


            hideProgress()

            // The email failure event builds its reason with buildFailureReason from the status
            // message and details, while the push event passes only the details. A failed fetch
            // sends no event but still shows the dialog below.
            if(currentSettingKey == "email_enabled"){
                viewModel?.sendSettingFailureEvent(settings.emailEnabled, "email_enabled", FlowTriggerResolver().buildFailureReason(error.status.message, error.details.toString()))
            }else if(currentSettingKey == "push_enabled"){
                viewModel?.sendSettingFailureEvent(settings.pushEnabled, "push_enabled", error.details.toString())
            }


            val dialogTitle = getString(R.string.dwm_enroll_failed_title)
            // The status code is appended directly to the localized error message.
            val dialogMessage = getString(R.string.changing_setting_error_message) + error.status.code
            val buttonTitle = getString(R.string.ok)
            showActionDialog(dialogTitle, dialogMessage, buttonTitle, DialogButtonListener())
        }

    }

    /**
     * Wraps the shared callback so the key is set at the moment a result is delivered. If requests
     * overlap, currentSettingKey holds the key of whichever result arrived last.
     */
    private fun keyedCallback(key: String): SettingsStoreCallback = object : SettingsStoreCallback {
        override fun onProgress() = callback.onProgress()
        override fun onSuccess() { currentSettingKey = key; callback.onSuccess() }
        override fun onSettingsFetched(settings: Settings?) { currentSettingKey = key; callback.onSettingsFetched(settings) }
        override fun onFailure(error: SettingsStoreError) { currentSettingKey = key; callback.onFailure(error) }
    }

    /**
     * True only when the launching intent has the homepage-trigger extra and its value equals the
     * identity_home_page string.
     */
    private fun isFromHomePageTrigger(): Boolean = requireActivity().intent != null &&
            requireActivity().intent.hasExtra(getString(R.string.identity_homepage_trigger_action)) &&
            requireActivity().intent.getStringExtra(getString(R.string.identity_homepage_trigger_action)) == (
                getString(R.string.identity_home_page))


    //Analytics
    private fun sendSettingsScreenEvent() {

        // Labels the screen view as coming from the identity home page or from settings.
        var attribute_viewed_source =
            if (isFromHomePageTrigger()) "Identity-Enrolled_Home_Page" else "settings"

        val report: ReportSession = ReportSessionImpl(activity)
        if (report.isEnabled()) {
            requireActivity().intent.getBooleanExtra(
                "launched from messaging",
                false
            )

            // The report is built and sent only when report.isEnabled() returns true.
            val rs = AnalyticsHelper.createReport(
                activity, "IDTP_Settings",
                attribute_viewed_source, "settings", false
            )
            report.send(rs)
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "sendSettingsScreenEvent $rs")
            }
        }
    }
}
