/*
 * Shows checkboxes for email and push alerts and keeps them in step with a remote settings store,
 * reached through SettingsStoreViewModel, and with local flags held by DwsStateManager. On each
 * resume it fetches the remote settings if the network is up. When the user toggles one box, it
 * sends both flag values to updateSettings, reading the untouched one from DwsStateManager, and
 * writes the new value locally at once. One shared settingsCallback handles every reply: loaded
 * settings set the boxes and local flags, a failure restores both from SettingsRepository, and
 * pendingSetting tells success and failure replies which setting changed last. bindPreferences
 * runs from onCreatePreferences and must come before onResume or any callback, because those
 * dereference the preferences with !!.
 */
package com.zenrivio.identity.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.elmetor.analytics.api.Track
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.ReportBuilder
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.core.dws.DwsStateManager
import com.zenrivio.identity.core.dws.DwsUtils
import com.zenrivio.identity.data.repository.SettingsRepository
import com.zenrivio.identity.ui.callback.SettingsCallback
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.report.Report
import com.zenrivio.report.ReportManager
import com.zenrivio.report.ReportManagerImpl
import com.zenrivio.sdk.settingsstore.Settings
import com.zenrivio.sdk.settingsstore.error.SettingsError

class DWMSettingsPreferenceFragment : BaseSettingsFragment(), Preference.OnPreferenceChangeListener {
    val TAG: String = DWMSettingsPreferenceFragment::class.java.simpleName

    var emailPreference: CheckBoxPreference? = null
        private set
    var pushPreference: CheckBoxPreference? = null
        private set
    private var mActivity: Activity? = null
    private var viewModel: SettingsStoreViewModel? = null
    /**
     * Holds "email_enabled" or "push_enabled" after a toggle; while it is empty, the when blocks
     * in onSuccess and onFailure match no branch.
     */
    private var pendingSetting: String = ""

    private fun bindPreferences() {
        emailPreference = findPreference("identity_email_pref_key") as CheckBoxPreference
        emailPreference!!.onPreferenceChangeListener = this

        pushPreference = findPreference("identity_push_pref_key") as CheckBoxPreference
        pushPreference!!.onPreferenceChangeListener = this
        // The view model is scoped to this fragment, so it lives as long as the fragment does.
        viewModel = ViewModelProvider(this).get(SettingsStoreViewModel::class.java)

        sendSettingsScreenEvent()
    }

    override fun onCreatePreferences(bundle: Bundle?) {
        super.onCreatePreferences(bundle)
        bindPreferences()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mActivity = getActivity()
    }

    override fun onInitializeAttributes(context: Context?) {
        // Points the base class at the XML resource that declares both checkbox preferences.
        mAttrPreferences = R.xml.identity_settings_preference
    }

    override fun onResume() {
        super.onResume()
        // The progress shown here is dismissed in onSettingsLoaded or onFailure, whichever reply
        // arrives.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            showProgress(getString(R.string.getting_setting))
            viewModel?.fetchSettings(settingsCallback)
        } else {
            showNoInternetDialog()
        }
    }

    /**
     * Always returns true, so the checkbox takes the new value at once even offline; the offline
     * dialog's button then resets both boxes from DwsStateManager.
     */
    override fun onPreferenceChange(preference: Preference, currentState: Any): Boolean {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            when {
                preference === emailPreference -> {
                    if (NetworkUtils.isNetworkAvailable(requireContext())) {
                        showProgress(getString(R.string.changing_setting))
                        pendingSetting = "email_enabled"
                        // The other flag comes from local state, so unchecking email while push is
                        // on sends (false, true, clientId).
                        viewModel?.updateSettings(currentState as Boolean,
                                DwsStateManager.getInstance(mActivity!!.applicationContext).isPushAlertEnabled(),
                                DwsUtils().getClientId(mActivity!!.applicationContext),
                                settingsCallback)

                        val prefs = DwsStateManager.getInstance(mActivity!!.applicationContext)
                        // The local flag is written before any reply arrives, so onSuccess can
                        // read the new value back from DwsStateManager.
                        prefs.setEmailAlertEnabled(currentState != false)
                    } else {
                        showNoInternetDialog()
                    }
                }

                preference === pushPreference -> {
                    pendingSetting = "push_enabled"
                    if (NetworkUtils.isNetworkAvailable(requireContext())) {
                        showProgress(getString(R.string.changing_setting))
                        viewModel?.updateSettings(DwsStateManager.getInstance(mActivity!!.applicationContext).isEmailAlertEnabled(),
                                currentState as Boolean,
                                DwsUtils().getClientId(mActivity!!.applicationContext),
                                settingsCallback)

                        // Records the push choice as a user attribute, "1" for on and "0" for off.
                        trackNotificationPermission(currentState as Boolean)

                        val prefs = DwsStateManager.getInstance(mActivity!!.applicationContext)
                        prefs.setPushAlertEnabled(currentState != false)
                    } else {
                        showNoInternetDialog()
                    }
                }
            }
        } else {
            showNoInternetDialog()
        }
        return true
    }

    private fun trackNotificationPermission(newValue: Boolean) {
        Track.userAttribute()
                .add("product_notification_permission", if (newValue) "1" else "0")
                .finish()
    }

    private fun showNoInternetDialog() {
        PrimaryAlertDialog.newInstance(PrimaryDialogItem(getString(R.string.no_internet_connection), getString(R.string.ok_string), R.drawable.ic_alert,
                mActivity!!.resources.getColor(R.color.text_emphatic_on_dark)), object : DialogCallback {
            override fun onButtonClick() {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "No internet connection")
                }
                // Puts both boxes back to the stored local flags, which undoes a toggle made while
                // offline.
                emailPreference!!.isChecked = DwsStateManager.getInstance(mActivity).isEmailAlertEnabled()
                pushPreference!!.isChecked = DwsStateManager.getInstance(mActivity).isPushAlertEnabled()
            }

        }).show(childFragmentManager, "Show no internet dialog")
    }

    private val settingsCallback: SettingsCallback = object : SettingsCallback {
        override fun onFailure(error: SettingsError) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onFailure" + error.statusCode)
            }

            // On failure, the values from SettingsRepository win and are copied into both the
            // checkboxes and DwsStateManager, so the three agree again.
            val settings = SettingsRepository(mActivity!!.applicationContext).getSettings()
            emailPreference!!.isChecked = settings.isEmailEnabled
            pushPreference!!.isChecked = settings.isPushEnabled

            val prefs = DwsStateManager.getInstance(mActivity)
            prefs.setEmailAlertEnabled(settings.isEmailEnabled)

            val prefs1 = DwsStateManager.getInstance(mActivity)
            prefs1.setPushAlertEnabled(settings.isPushEnabled)

            dismissProgress()
            // An email failure reports a code built by buildErrorCode from the error info code and
            // the status code; a push failure reports the status code alone.
            when (pendingSetting) {
                "email_enabled" -> {
                    viewModel?.onSettingUpdateFailed(settings.isEmailEnabled, "email_enabled", DwsUtils().buildErrorCode(error.errorInfo.code, error.statusCode.toString()))
                }

                "push_enabled" -> {
                    viewModel?.onSettingUpdateFailed(settings.isPushEnabled, "push_enabled", error.statusCode.toString())
                }
            }
            // The error message from the failed call is appended to the localized error text.
            showDialog(getString(R.string.dwm_enroll_failed_title), getString(R.string.changing_setting_error_message) + error.errorInfo.message, getString(R.string.ok), BaseSettingsFragment.DialogButtonListener())
        }

        override fun onProgress() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onProgress")
            }
        }

        override fun onSettingsLoaded(settings: Settings?) {
            var emailEnabled = false
            var pushEnabled = false
            // A null settings object or a missing key leaves that flag false; the match ignores
            // case, so "TRUE" counts, and if a key repeats, the last item wins.
            settings?.settingList?.forEach { item ->
                when (item.key) {
                    "email_enabled" -> {
                        emailEnabled = item.value.equals("true", true)
                    }
                    "push_enabled" -> {
                        pushEnabled = item.value.equals("true", true)
                    }
                }
            }

            // Both boxes and both local flags are overwritten with the loaded values, so the
            // remote store decides the state after each resume.
            emailPreference!!.isChecked = emailEnabled
            pushPreference!!.isChecked = pushEnabled

            val prefs = DwsStateManager.getInstance(mActivity)
            prefs.setEmailAlertEnabled(emailEnabled)

            val prefs1 = DwsStateManager.getInstance(mActivity)
            prefs1.setPushAlertEnabled(pushEnabled)
            dismissProgress()
        }

        override fun onSuccess() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onSuccess")
            }
            // Passes the value that onPreferenceChange stored locally before sending, so it
            // matches what was sent.
            when (pendingSetting) {
                "email_enabled" -> {
                    viewModel?.onEmailSettingUpdated(DwsStateManager.getInstance(mActivity!!.applicationContext).isEmailAlertEnabled())
                }
                "push_enabled" -> {
                    viewModel?.onPushSettingUpdated(DwsStateManager.getInstance(mActivity!!.applicationContext).isPushAlertEnabled())
                }
            }
            dismissProgress()
        }
    }

    /**
     * True only when the launching intent carries the trigger extra and its string equals the
     * identity_home_page resource.
     */
    private fun isHomepageTriggered(): Boolean {
        return requireActivity().intent != null && requireActivity().intent.hasExtra(getString(R.string.identity_homepage_trigger_action)) &&
                requireActivity().intent.getStringExtra(getString(R.string.identity_homepage_trigger_action)) == getString(R.string.identity_home_page)
    }

    private fun sendSettingsScreenEvent() {
        // The screen source is "Identity-Enrolled_Home_Page" when opened from the home page and
        // "settings" otherwise.
        val appName = if (isHomepageTriggered()) "Identity-Enrolled_Home_Page" else "settings"
        val analytics: ReportManager = ReportManagerImpl(getActivity()) as ReportManager
        // No screen report is built or sent when the report manager is disabled.
        if (analytics.isEnabled()) {
            requireActivity().intent.getBooleanExtra("launched from messaging", false)
            val report: Report = ReportBuilder.buildScreenReport(getActivity(), "IDTP_Settings", appName, "settings", false)

            analytics.report(report)
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "sendSettingsScreenEvent $report")
        }
    }
}
