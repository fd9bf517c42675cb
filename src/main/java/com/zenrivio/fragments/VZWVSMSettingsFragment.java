/*
 * Drives a security settings screen covering on-access scanning, app-privacy realtime scan and its
 * interval, web protection and alerts, Wi-Fi protection and the saved-networks summary. onCreate
 * registers a logging callback and a saved-networks observer that onDestroy removes, and onStart
 * and onStop add and remove a listener on the inherited wifiStorage. onCreatePreferences looks up
 * each preference, hooks this fragment as its change listener and assigns the fields that onResume
 * later refreshes from storage. onPreferenceChange routes every change by key or by preference
 * identity into the matching store. When a protection is being switched off it returns false so
 * the checkbox stays on, and it shows a confirmation dialog from onCreateDialog whose turn-off
 * button applies the change and sends a report.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.AppPrivacy.config.ScanIntervalConfig;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.mmssuite.SAComponent;
import com.zenrivio.android.mmssuite.SAComponentHolder;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorServiceClient;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.AllFilesAccessHelper;
import com.zenrivio.utils.PermissionHelper;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.MessageFormatter;
import com.zenrivio.utils.SavedNetworksHelper;
import com.zenrivio.verizon.help.VZWSaHelpPreferenceCategory;
import com.zenrivio.verizon.rating.AppRatingPrompt;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.utils.VZPermissionUtil;
import com.zenrivio.verizon.wifi.ui.SavedNetworksCounter;
import com.zenrivio.vsm.VSMSettingsFragment;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.config.ScanProfileConfig;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.config.WifiConfig;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.logging.DebugLogger;
import com.ixsarix.utils.logging.LoggingCallback;
import com.quavevex.suite.R;

public class VZWVSMSettingsFragment extends VSMSettingsFragment implements PopBackStackListener, WifiNetworkDatabase.SavedListObserver {

    private static final String TAG = "VZWVSMSettingsFragment";
    /**
     * Dialog ids handed to showDialog and matched in onCreateDialog; the four values 0 to 3 must
     * stay distinct or one dialog would be built in place of another.
     */
    private static final int DIALOG_OAS_DISABLED = 0;
    private static final int DIALOG_WEB_SECURITY_DISABLED = 2;
    /**
     * Colour for the no-saved-networks summary while Wi-Fi protection is off; initEntries uses
     * green while it is on.
     */
    protected static final int darkGrayColorRes = R.color.dark_gray;
    private static final int DIALOG_WIFI_SECURITY = 3;

    /**
     * Assigned in refreshFilesScanState and set back to null there when the web feature is
     * unavailable and the preference is removed, so every later use checks for null or compares by
     * identity.
     */
    protected CheckBoxPreference webProtectionPreference;

    protected CheckBoxPreference webAlertPreference;

    protected VZWSaHelpPreferenceCategory webCategory;

    /**
     * Storage holding the "protection" and "toast" flags; it is read in updateOssSummary and
     * refreshPreferences and written by the web handlers and by disableWebSecurityClicked.
     */
    private SAComponentHolder storageAgent;

    private static final int DIALOG_REAL_TIME_SCAN_DISABLED = 1;

    private CheckBoxPreference debugLoggingPreference;

    protected CheckBoxPreference wifiProtectionPreference;

    private LoggingCallback loggingListener = new LoggingCallback() {
        @Override
        public void onLoggingDisabled() {
            // Keeps the checkbox and the stored setting in line when logging is turned off
            // elsewhere. Both are reset in a task handed to TaskRunner, the stored setting only
            // while the fragment is attached.
            TaskRunner.post(() -> {
                if (debugLoggingPreference != null) {
                    debugLoggingPreference.setChecked(false);
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                SettingsStore settings = SettingsStore.getInstance(activity.getApplicationContext());
                settings.setDebugLoggingActive(false);
            });
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The storage fields must be set here, before onCreatePreferences and onResume read them.
        storageAgent = SAStorageAgent.getSettingsStorage(getActivity());
        wifiStorage = WifiConfigProvider.getConfig(getActivity());
        DebugLogger.getInstance(getActivity().getApplicationContext()).registerCallback(loggingListener);

        // Makes onSavedNetworksChanged fire whenever the saved list changes; onDestroy removes the
        // observer again.
        WifiNetworkDatabase.getInstance(getActivity()).addObserver(this);

    }

    @Override
    protected void onCreatePreferences(Bundle icicle) {
        super.onCreatePreferences(icicle);

        // Despite its name, turnOffOas only re-enables the package scan option when the storage
        // permission state allows it.
        turnOffOas();

        // Wires the app-privacy realtime scan checkbox and interval list.
        isMessageScanUnsupported();

        // Wires the web security category and assigns webCategory, which refreshPreferences uses
        // without a null check, so this call has to come before onResume.
        refreshFilesScanState();

        // Wires the Wi-Fi security category and assigns wifiProtectionPreference.
        hasStoragePermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.label_security_settings));

        // Run again on each resume because the storage permission may have been granted or revoked
        // while the screen was hidden.
        turnOffOas();

        refreshPreferences();

        // Both the checkbox and the connection receiver follow the stored flag and the current
        // permissions.
        syncWifiProtectionState(); // Handle location permission state change

        initScanActions();
        // The rating prompt is shown only when the stored settings ask for it and the fragment is
        // still attached.
        boolean showAppReviewPreference = VerizonSettings.getInstance(getActivity()).isAppRateDialogToShow();
        Logger.debug(TAG, "isAppRateDialogToShow :" + showAppReviewPreference);
        FragmentActivity activity = getActivity();
        if (showAppReviewPreference && activity != null) {
            Logger.debug(TAG, "AppReviewRating call");
            new AppRatingPrompt(activity).show();
        }
    }

    /**
     * Sets the summary of the manage-networks entry: the saved-networks text when at least one
     * network is saved, otherwise a coloured notice. Called on resume and again from
     * onSavedNetworksChanged.
     */
    private void initScanActions() {

        Preference pref = findPreference("pref_key_manage_wifi_networks");

        if (bindPreferences()) {
            // Html.fromHtml is needed because both summary sources return markup, and initEntries
            // builds a font tag.
            pref.setSummary(Html.fromHtml(SavedNetworksHelper.getInstance(getActivity()).getSavedNetworksSummary()));
        } else {
            pref.setSummary(Html.fromHtml(initEntries()));
        }
    }

    /**
     * True when the saved-network count is above zero; a count of zero falls back to initEntries.
     */
    protected boolean bindPreferences() { return styleScanActionCategory() > 0; }

    protected int styleScanActionCategory() {
        return new SavedNetworksCounter(getActivity()).getSavedCount();
    }

    /**
     * Builds the summary shown when no Wi-Fi network is saved.
     */
    private String initEntries() {
        // Green when Wi-Fi protection is licensed and switched on, dark gray otherwise.
        boolean maxProtection =  styleAutoScanCategory();
        int colorRes = maxProtection ? R.color.renewal_green : darkGrayColorRes;
        return getColoredStringRes(R.string.wifi_no_saved_networks, colorRes);
    }

    protected String getColoredStringRes(int stringId, int colorRes) {
        return buildColoredHtml(getString(stringId), colorRes);
    }

    /**
     * Masking with 0x00FFFFFF drops the alpha byte so %06X yields exactly six hex digits. For
     * example, a colour of 0xFF336699 gives "<br><font color=\"#336699\">msg</font>", and the
     * leading br puts the text on a new line under the summary.
     */
    protected String buildColoredHtml(String msg, int colorId) {
        return String.format("<br><font color=\"#%06X\">%s</font>",
                getResources().getColor(colorId) & 0x00FFFFFF, msg);
    }

    /**
     * Reports whether Wi-Fi protection is both licensed and switched on in the Wi-Fi config.
     */
    protected boolean styleAutoScanCategory() {
        Context appContext = getContext().getApplicationContext();
        boolean isFeatureOn = false;
        boolean isProtectionOn = false;

        LicenseManager lm = new LicenseManager(appContext);
        boolean isFeatureAvailable = lm.isFeatureEnabled(getString(R.string.feature_wifi_protection));

        WifiConfig sc = WifiConfigProvider.getConfig(appContext);
        isProtectionOn = sc.getBoolean("WiFiprotection", false);
        isFeatureOn = (isFeatureAvailable && isProtectionOn);

        // Tracing the ternary: if isFeatureOn is true the result is true, and if it is false
        // either branch yields false. The result therefore always equals isFeatureOn, whatever
        // MSSComponentConfig returns.
        return isFeatureOn || MSSComponentConfig.EWiFiProtection.isEnabled(appContext) ? isFeatureOn : false;
    }

    /**
     * Puts the web checkboxes back in line with stored state each time the screen resumes; nothing
     * happens once the fragment is detached.
     */
    private void refreshPreferences() {
        if (getActivity() == null) {
            return;
        }

        if (webProtectionPreference != null) {
            // Checked only when updateOssSummary finds web protection actually running, not merely
            // requested.
            webProtectionPreference.setChecked(updateOssSummary());
        }

        if (this.webAlertPreference != null) {
            webAlertPreference.setChecked(storageAgent.getBoolean("toast", false));
        }

        webCategory.setLayoutResource(com.zenrivio.sa.resources.R.layout.preference_category_custom_white_bg_title);
    }

    /**
     * True only when accessibility is not reported as disabled, the storage agent's "protection"
     * flag is set, and an SA config exists with SA enabled. The null check on the first
     * getSaConfig call keeps the second one from failing.
     */
    private boolean updateOssSummary() {
        boolean deviceAdmin = DeviceAdminChecker.isAccessibilityDisabled(getContext());
        return !deviceAdmin && storageAgent.getBoolean("protection", false)
                && SAComponent.getSaConfig(getContext()) != null
                && SAComponent.getSaConfig(getContext()).isSaEnabled();
    }

    /**
     * A true return lets the preference framework store and show the new value, while false keeps
     * the old one. Turning a protection off therefore returns false and leaves the change to the
     * confirmation dialog's button. Several independent blocks below can match the same key, and
     * the last assignment to conditionApplied wins.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean conditionApplied = false;

        String keyname = preference.getKey();

        // The OAS switch: switching on fills in default scan settings and is accepted. Switching
        // off while the stored OasSwitch is true is held back until the user answers the dialog.
        if (keyname.equals("pref_key_enable_oas_switch")) {
            if ((Boolean)newValue) {
                ensureDefaultScanSettings();
                conditionApplied = true;
            } else {
                if (ConfigStore.getInstance(getActivity()).getBoolean("SETTINGS", "OasSwitch", false)) {

                    // Marks that the OAS dialog came from the switch itself, so setEntriesEnabled
                    // leaves the individual scan options alone after the turn-off button.
                    oasTurningOff = true;
                    updateVirusDefSummary();
                    // OAS toggle stays on until the dialog is answered
                } else {
                    conditionApplied = true;
                }
            }
            turnOffOas();
        }
        else if (keyname.equals("pref_key_enable_package_scan") || keyname.equals("pref_key_enable_pup_scan")
                || keyname.equals("pref_key_enable_message_scan")
                || keyname.equals("pref_key_enable_files_scan")) {
            // The package, PUP, message and files scan toggles are handed to applyScanOption,
            // whose result decides acceptance.
            conditionApplied = applyScanOption(keyname, newValue);
        }

        if (keyname.equals("pref_key_action_summary")) {

            // A checked box maps to 0 and an unchecked one to 1, stored as the text "0" or "1";
            // the same value is copied to each scan action's key.
            Integer actionScope = (Boolean)newValue ? 0 : 1;

            ConfigStore.getInstance(getActivity()).setValue("SETTINGS",
                    "ScanAction", actionScope.toString());

            for (ScanActionItem scanOption : scanActions) {
                ConfigStore.getInstance(getActivity()).setValue("SETTINGS", scanOption.prefKey,
                        actionScope.toString());
            }

            conditionApplied = true;
        }

        if (keyname.equals("pref_key_quarantine")) {
            ConfigStore.getInstance(getActivity()).setValue("SETTINGS",
                    "Quarantine", ((Boolean)newValue).toString());
            conditionApplied = true;
        }

        if (keyname.equals("pref_key_clean_app_notification")) {

            // The mapping here is the reverse of the action summary: checked stores "1" and
            // unchecked stores "0", written under CleanAppNotification and under every scan action
            // key.
            Integer isEnable = (Boolean)newValue ? 1 : 0;

            ConfigStore.getInstance(getActivity()).setValue("SETTINGS",
                    "CleanAppNotification", isEnable.toString());

            for (ScanActionItem scanOption : scanActions) {
                ConfigStore.getInstance(getActivity()).setValue("SETTINGS", scanOption.prefKey,
                        isEnable.toString());
            }

            conditionApplied = true;
        }

        // The action summary value goes a second time through the inherited settings store. Only
        // the unchecked case (value 1) sends the notifications-disabled report, and only while the
        // fragment is attached and reporting is enabled.
        if (keyname.equals("pref_key_action_summary")) {

            Integer actionScope = (Boolean)newValue ? 0 : 1;

            settings.setValue("SETTINGS",
                    "ScanAction", actionScope.toString());

            if (actionScope == 1) {
                FragmentActivity activity = getActivity();
                if(activity!=null){
                    ReportSession vReportSession = new ReportSessionImpl(activity.getApplicationContext());
                    if (vReportSession.isEnabled()) {
                        Report vReport = ReportFactory.createReport("event");
                        vReport.putField("event", "settings_security_scan_notifications_disabled");
                        vReport.putField("category", "Settings");
                        vReport.putField("action", "Notifications Disabled");
                        vReport.putField("feature", "General");
                        vReport.putField("screen", "Settings - Security Scan");
                        vReport.putField("interactive", String.valueOf(true));
                        vReport.putField("desired", String.valueOf(false));
                        vReport.putField("userInitiated", String.valueOf(true));
                        vReportSession.send(vReport);
                    }
                }
            }

            for (ScanActionItem scanOption : scanActions) {
                settings.setValue("SETTINGS", scanOption.prefKey,
                        actionScope.toString());
            }

            conditionApplied = true;
        }

        if (keyname.equals("pref_key_quarantine")) {
            settings.setValue("SETTINGS",
                    "Quarantine", ((Boolean)newValue).toString());
            conditionApplied = true;
        }

        turnOffOas();

        // Every branch below needs an attached activity and an AppPrivacyManager. If either is
        // missing, false is returned here, which rejects the web, alert and Wi-Fi changes as well
        // as the privacy ones.
        FragmentActivity context = getActivity();
        if (context == null) {
            return false;
        }
        AppPrivacyManager apm = AppPrivacyManager.getInstance(context);
        if (apm == null) {
            return false;
        }
        // Enabling the realtime scan takes effect at once and is recorded in three places: the
        // manager, a report and SettingsStore. Disabling is rejected here and applied by the
        // dialog's turn-off button.
        if ("ap_pref_key_realtimescan".equals(keyname)) {
            Boolean s = (Boolean)newValue;
            if (s) {
                conditionApplied = true;
                apm.setRealtimeScanEnabled(true);
                enableRealtimeScanReport();
                SettingsStore storageagent = SettingsStore.getInstance(getContext());
                storageagent.setPrivacyRealtimeScanEnabled((Boolean)newValue);

            } else {
                conditionApplied = false;
                showDialog(DIALOG_REAL_TIME_SCAN_DISABLED);
            }
        } else if ("ap_pref_key_oss_interval".equals(keyname)) {
            // The list values are 1-based interval indexes stored as text. For example, "3" is
            // saved as intervalIndex 3 and selects list position 2, and the summary is rebuilt
            // from that entry's label.
            int value = Integer.parseInt((String)newValue);
            ScanIntervalConfig config = apm.getScanInterval();
            if (config == null) {
                // Without a stored interval config the change is rejected and the list keeps its
                // old value.
                return false;
            }
            config.intervalIndex = value;
            apm.setScanInterval(config);

            ListPreference listPref = (ListPreference)preference;
            listPref.setValueIndex(value - 1);
            listPref.setSummary(Html.fromHtml(getString(R.string.ap_settings_oss_interval_summary,
                    listPref.getEntry())));
            refreshEntry(listPref.getEntry().toString());
            conditionApplied = true;
        }

        // Web protection is compared by identity, so it never matches once refreshFilesScanState
        // has removed the preference and set the field to null.
        if (preference == webProtectionPreference) {
            if (newValue == null) {
                // do nothing.
            } else if (newValue instanceof Boolean) {
                conditionApplied = (boolean)newValue;

                // Off: the client setting and the storage agent's "protection" flag are cleared
                // only if the dialog's turn-off button is pressed.
                if (conditionApplied == false) {
                    showDialog(DIALOG_WEB_SECURITY_DISABLED);
                    // The category layout is reset only when its title equals this exact English
                    // text.
                    if (webCategory.getTitle().equals("Web security settings")) {
                        webCategory.setLayoutResource(com.zenrivio.sa.resources.R.layout.preference_category_custom_white_bg_title);
                    }
                } else {
                    // Turning on writes the flag synchronously with commit, so updateOssSummary
                    // sees it at once.
                    this.storageAgent.edit()
                            .putBoolean("protection", true)
                            .commit();

                    // When accessibility is reported as disabled, the guide screen is opened so
                    // the user can enable it.
                    if (DeviceAdminChecker.isAccessibilityDisabled(getContext())) {
                        if (context != null) {
                            launchAccessibilityGuide(context);
                        }
                    }
                    if (webCategory.getTitle().equals("Web security settings")) {
                        webCategory.setLayoutResource(com.zenrivio.sa.resources.R.layout.preference_category_custom_white_bg_title);
                    }
                    SettingsStore clientSettingsStore = SettingsStore.getInstance(getContext());
                    // The method reference receives the resulting status and tracks it as a web
                    // protection status-change event.
                    clientSettingsStore.setWebProtectionEnabled(conditionApplied, this::logWebProtectionStatusChange);
                }
            }
        } else if (preference == webAlertPreference) {
            if (newValue == null) {
                // do nothing
            } else if (newValue instanceof Boolean) {
                storageAgent.edit().putBoolean("toast", (Boolean)newValue).commit();
                SiteAdvisorServiceClient.getInstance(getContext()).setAlertsEnabled((Boolean)newValue);
            }
            conditionApplied = true;
        }
        // Wi-Fi security
        if (preference == wifiProtectionPreference) {
            if (newValue instanceof Boolean) {
                // Enabling stores the WiFiprotection flag before any permission check. If required
                // permissions are missing, a permission request starts and the checkbox stays
                // unchecked for now. It is set later through onStorageChanged, when the store
                // reports the key.
                if ((Boolean)newValue) {
                    wifiStorage.edit().putBoolean("WiFiprotection", true).commit();
                    if (SAComponent.hasMissingPermissions(context)) {
                        styleManualScanCategory();
                        conditionApplied = false;
                    } else {
                        conditionApplied = true;
                    }
                    Logger.debug("VZWWifiSettingsFragment",
                            "location permission is given init connection enableRealtimeScan##--");
                    // The Wi-Fi handling is refreshed and protection started even when permissions
                    // are still pending.
                    styleScanOptionCategory();
                    WifiHelper.getInstance(getContext()).startProtection();
                } else {
                    // Disabling is rejected here; only the dialog's turn-off button clears the
                    // flag and stops protection.
                    showDialog(DIALOG_WIFI_SECURITY);
                    conditionApplied = false;
                }
            } else {
                conditionApplied = true;
            }
        }

        // Update the log state
        if (preference == debugLoggingPreference) {
            if (newValue instanceof Boolean) {
                SettingsStore settings = SettingsStore.getInstance(getActivity().getApplicationContext());
                settings.setDebugLoggingActive((Boolean) newValue);
                if ((Boolean) newValue) {
                    Intent intent =
                            new Intent(QuaveVexIntents.DEBUG_LOGGING_START.getIntentObj(getActivity().getApplicationContext()));
                    getActivity().getApplicationContext().sendBroadcast(intent);
                }
                else{
                    Intent intent =
                            new Intent(QuaveVexIntents.DEBUG_LOGGING_STOP.getIntentObj(getActivity().getApplicationContext()));
                    getActivity().getApplicationContext().sendBroadcast(intent);
                }
            }
            conditionApplied = true;
        }

        return conditionApplied;
    }

    /**
     * Passed to setWebProtectionEnabled when web protection is switched on; it tracks the status
     * value it receives as an analytics event.
     */
    private void logWebProtectionStatusChange(boolean isWebSecurityEnabled) {
        AnalyticsEvents.trackEvent(requireContext(),
                VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE,
                TAG, Boolean.toString(isWebSecurityEnabled), "VZWVSMSettingsFragment");
    }

    /**
     * Passed to setWebProtectionEnabled from the web security dialog's turn-off button and tracks
     * the same kind of event as logWebProtectionStatusChange.
     */
    private void reportWebProtectionStatus(boolean isWebSecurityEnabled) {
        AnalyticsEvents.trackEvent(requireContext(),
                VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE,
                TAG,
                Boolean.toString(isWebSecurityEnabled),
                "VZWVSMSettingsFragment"
        );
    }

    /**
     * Shows the confirmation dialog for switching OAS off.
     */
    private void updateVirusDefSummary() {
        showDialog(DIALOG_OAS_DISABLED);
    }

    /**
     * Called with true by the dialog's let-on button and with false by its turn-off button. False,
     * while attached, unchecks the OAS switch and stores it as off. True only clears the
     * oasTurningOff flag.
     */
    private void setEntriesEnabled(boolean b) {
        FragmentActivity context = getActivity();
        int eventShowCount = 0;

        if ((!b) && (context != null)) {
            oasSwitchPref.setChecked(false);
            noopHook();
            // After a switch-initiated dialog the flag is cleared and nothing else changes, so the
            // scan options keep their stored values.
            if (oasTurningOff) {
                // Turning OAS off was handled by the OAS switch itself,
                // nothing else needs to be done here.
                oasTurningOff = false;
                return;
            }

            boolean packageOn = settings.getBoolean("SETTINGS", "PackageScan", false);
            boolean messageOn = settings.getBoolean("SETTINGS", "MessageScan", false);
            boolean filesOn =
                    settings.getBoolean("SETTINGS", "FilesScan", false);

            if (packageOn)
                eventShowCount++;
            if (messageOn)
                eventShowCount++;
            if (filesOn)
                eventShowCount++;
            // Only one scan option is on: turn it off as well
            if (eventShowCount == 1) {
                if (packageOn) {
                    ConfigStore.getInstance(context).setValue("SETTINGS", "PackageScan", Boolean.FALSE.toString());
                } else if (messageOn) {
                    ConfigStore.getInstance(context).setValue("SETTINGS", "MessageScan", Boolean.FALSE.toString());
                } else if (filesOn) {
                    ConfigStore.getInstance(context).setValue("SETTINGS", "FilesScan", Boolean.FALSE.toString());
                }
                updateOdsType();
            }
        } else {
            oasTurningOff = false;
        }
    }

    /**
     * Stores OasSwitch as "false" and then re-applies the permission-based enabling of the package
     * scan option.
     */
    private void noopHook() {
        ConfigStore.getInstance(getActivity()).setValue(
                "SETTINGS",
                "OasSwitch", Boolean.FALSE.toString());

        turnOffOas();
    }

    /**
     * Builds the dialog for each id; an unknown id returns null. For the OAS and realtime-scan
     * ids, a detached fragment falls back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_OAS_DISABLED) {
            FragmentActivity ctx = getActivity();
            if ((id == DIALOG_OAS_DISABLED) && (ctx != null)) {
                AlertDialogCompat.Builder bld = new AlertDialogCompat.Builder(ctx);
                // The dialog can be closed only through its buttons. Because setAutoDismiss is
                // false, each button handler must call removeDialog itself.
                bld.setCancelable(false);

                bld.setMessage(MessageFormatter.format(ctx,
                        getString(R.string.vsm_query_oas_off_dialog_title),
                        getString(R.string.vsm_query_oas_off_dialog_msg)));
                bld.setAutoDismiss(false);
                bld.setTheme(1);

                bld.setPositiveButton(R.string.btn_let_on,
                        0,
                        (dialog, which) -> enableOasClicked(dialog, which));

                bld.setNegativeButton(R.string.btn_turn_off,
                        1,
                        (dialog, which) -> disableOasClicked(dialog, which));

                Dialog oasDialog = bld.create();
                oasDialog.setCanceledOnTouchOutside(false);
                return oasDialog;
            }
            return super.onCreateDialog(id);
        }else if (DIALOG_REAL_TIME_SCAN_DISABLED == id) {
            final Activity context = getActivity();
            if (context != null && DIALOG_REAL_TIME_SCAN_DISABLED == id) {
                AlertDialogCompat.Builder bld = new AlertDialogCompat.Builder(context);
                bld.setTheme(1);
                bld.setCancelable(false);

                bld.setMessage(MessageFormatter.format(context,
                        getString(R.string.ap_privacy_dialog_title),
                        getString(R.string.ap_popup_disabled)));


                // Keeping the scan on needs no action, because the rejected change left the
                // checkbox checked.
                bld.setPositiveButton(com.zenrivio.ap.resources.R.string.btn_let_on, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });

                bld.setNegativeButton(com.zenrivio.ap.resources.R.string.btn_turn_off, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The turn-off button disables the realtime scan in the config,
                                // unchecks the checkbox directly and mirrors the state into
                                // SettingsStore, then reports the change if reporting is enabled.
                                AppPrivacyConfig appPrivacyConfig = AppPrivacyConfig.getInstance(context);
                                appPrivacyConfig.setRealtimeScanEnabled(false);
                                CheckBoxPreference checkbox = (CheckBoxPreference)getPreferenceManager().findPreference("ap_pref_key_realtimescan");
                                checkbox.setChecked(false);
                                SettingsStore storageagent = SettingsStore.getInstance(getContext());
                                storageagent.setPrivacyRealtimeScanEnabled(false);
                                if (getActivity() != null) {

                                    ReportSession vReportSession = new ReportSessionImpl(getActivity().getApplicationContext());

                                    if (vReportSession.isEnabled()) {

                                        Report vReport = ReportFactory.createReport("event");
                                        vReport.putField("event", "setting_privacy_scan");
                                        vReport.putField("category", "Settings");
                                        vReport.putField("action", "setting_privacy_scan");
                                        vReport.putField("feature", "General");
                                        vReport.putField("screen", "Settings - Privacy");
                                        vReport.putField("interactive", String.valueOf(true));
                                        vReport.putField("desired", String.valueOf(false));
                                        vReport.putField("userInitiated", String.valueOf(true));
                                        vReport.putField("label", "disabled");
                                        vReportSession.send(vReport);
                                    }
                                }
                                return;
                            }
                        });

                return bld.create();

            }
            return super.onCreateDialog(id);
        }  else if (DIALOG_WEB_SECURITY_DISABLED == id) {
            FragmentActivity context = getActivity();
            // Confirmation dialog for switching web protection off. Keep-on does nothing, and
            // turn-off calls disableWebSecurityClicked.
            return new AlertDialogCompat.Builder(context).setTheme(1).setCancelable(false)
                    .setMessage(MessageFormatter.format(context,
                            getString(R.string.dialog_web_security_label),
                            getString(R.string.sa_popup_disabled)))
                    .setPositiveButton(com.zenrivio.sa.resources.R.string.btn_let_on,
                            0,
                            (dialog, which) -> ignoreDialogClickAlt(dialog, which))

                    .setNegativeButton(com.zenrivio.sa.resources.R.string.btn_turn_off,
                            1,
                            (dialog, which) -> disableWebSecurityClicked(dialog, which))
                    .create();
        } else if (DIALOG_WIFI_SECURITY == id) {
            FragmentActivity context = getActivity();
            // Confirmation dialog for switching Wi-Fi protection off, with the same button layout
            // as the web dialog.
            return new AlertDialogCompat.Builder(context).setTheme(1).setCancelable(false)
                    .setMessage(MessageFormatter.format(getActivity(), getString(R.string.label_wifi_security),
                            getString(R.string.wifi_popup_security_disabled)))
                    .setPositiveButton(R.string.btn_let_on, 0,
                            (dialog, which) -> ignoreDialogClick(dialog, which))
                    .setNegativeButton(R.string.btn_turn_off, 1,
                            (dialog, which) -> disableWifiSecurityClicked(dialog, which))

                    .create();
        }
        return null;
    }

    private void enableOasClicked(DialogInterface dialog, int which) {
        setEntriesEnabled(true);
        removeDialog(DIALOG_OAS_DISABLED);
    }

    /**
     * The switch is updated before the dialog is removed; the disabled report is sent only while
     * attached and with reporting enabled.
     */
    private void disableOasClicked(DialogInterface dialog, int which) {
        setEntriesEnabled(false);
        removeDialog(DIALOG_OAS_DISABLED);
        if (getActivity() != null) {

            ReportSession vReportSession = new ReportSessionImpl(getActivity().getApplicationContext());

            if (vReportSession.isEnabled()) {
                Report vReport = ReportFactory.createReport("event");
                vReport.putField("event", "settings_security_real_time_scan_enabled");
                vReport.putField("category", "Settings");
                vReport.putField("action", "Real-Time Scan Disabled");
                vReport.putField("feature", "General");
                vReport.putField("screen", "Settings - Security Scan");
                vReport.putField("interactive", String.valueOf(true));
                vReport.putField("desired", String.valueOf(false));
                vReportSession.send(vReport);

            }
        }
    }

    /**
     * Clears the "protection" flag, unchecks the preference and records the disabled state in
     * SettingsStore before reporting. This reverses what the web turn-on branch of
     * onPreferenceChange wrote.
     */
    private void disableWebSecurityClicked(DialogInterface dialog, int which) {
        this.storageAgent.edit().putBoolean("protection", false).commit();
        webProtectionPreference.setChecked(false);
        SettingsStore clientSettingsStore = SettingsStore.getInstance(getContext());
        clientSettingsStore.setWebProtectionEnabled(false, this::reportWebProtectionStatus);

        if (getActivity() != null) {

            ReportSession vReportSession = new ReportSessionImpl(getActivity().getApplicationContext());

            if (vReportSession.isEnabled()) {

                Report vReport = ReportFactory.createReport("event");
                vReport.putField("event", "settings_web_security_disabled");
                vReport.putField("category", "Settings");
                vReport.putField("action", "Web Security Disabled");
                vReport.putField("feature", "General");
                vReport.putField("screen", "Settings - Web Security");
                vReport.putField("interactive", String.valueOf(true));
                vReport.putField("desired", String.valueOf(false));
                vReportSession.send(vReport);

            }
        }
    }

    /**
     * Reverses the Wi-Fi turn-on branch: it clears the stored flag, unchecks the box and stops
     * protection, then sends a report when reporting is enabled.
     */
    private void disableWifiSecurityClicked(DialogInterface dialog, int which) {
        wifiStorage.edit().putBoolean("WiFiprotection", false).commit();
        wifiProtectionPreference.setChecked(false);
        WifiHelper.getInstance(getContext()).stopProtection();// Stop and unregister the connection
        // receiver

        if (getActivity() != null) {

            ReportSession vReportSession = new ReportSessionImpl(getActivity().getApplicationContext());

            if (vReportSession.isEnabled()) {
                Report vReport = ReportFactory.createReport("event");
                vReport.putField("event", "settings_web_security_wifi_disabled");
                vReport.putField("category", "Settings");
                vReport.putField("action", "Wi-Fi Security Disabled");
                vReport.putField("feature", "General");
                vReport.putField("screen", "Settings - Web Security");
                vReport.putField("interactive", String.valueOf(true));
                vReport.putField("desired", String.valueOf(false));
                vReportSession.send(vReport);
            }
        }
    }

    /**
     * Reports the realtime scan being turned on, labelled "enabled"; nothing is sent when detached
     * or when reporting is off.
     */
    private void enableRealtimeScanReport(){
        if (getActivity() != null) {

            ReportSession vReportSession = new ReportSessionImpl(getActivity().getApplicationContext());

            if (vReportSession.isEnabled()) {

                Report vReport = ReportFactory.createReport("event");
                vReport.putField("event", "setting_privacy_scan");
                vReport.putField("category", "Settings");
                vReport.putField("action", "setting_privacy_scan");
                vReport.putField("feature", "General");
                vReport.putField("screen", "Settings - Privacy");
                vReport.putField("interactive", String.valueOf(true));
                vReport.putField("desired", String.valueOf(false));
                vReport.putField("userInitiated", String.valueOf(true));
                vReport.putField("label", "enabled");
                vReportSession.send(vReport);

            }
        }

    }

    /*
     * Handling of the storage permission: re-enables the package scan option
     * when the permission state allows it.
     */
    private void turnOffOas() {
        // A profile type of 2 lets the option be enabled even when the VSM profile flag is set;
        // with the flag unset, an accepted permission is enough.
        boolean lbuser = PrefsReader.getBoolean(getActivity(), "enable_vsm_profile", false);
        VZPermissionUtil.PermissionStatus permissionStatus = getRequiredPermissions();
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Permission severity: " + permissionStatus);
        }
        // A needed or never-ask-again permission leaves the option's enabled state as it is; this
        // method never disables it.
        switch (permissionStatus) {
            case PERMISSION_NEEDED:
                break;
            case NEVER_ASK_PERMISSION_AGAIN:
                if (Logger.isLoggable(TAG, 3)) {
                    Logger.debug(TAG, "Never ask again permission selected");
                }
                break;
            default:
                if (!lbuser) {
                    packageScanPref.setEnabled(true);
                } else if (ScanProfileConfig.getProfileType(getActivity()) == 2) {
                    packageScanPref.setEnabled(true);
                }
                break;
        }
    }

    /*
     * Returns the more severe of "accepted" and the status of the storage permission.
     */
    private VZPermissionUtil.PermissionStatus getRequiredPermissions() {
        VZPermissionUtil.PermissionStatus permissionStatus = VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED;
        VZPermissionUtil.PermissionStatus permStatusReadExt = VZPermissionUtil.getPermissionStatus(getActivity(), showOasOffDialog());

        // The initial status is accepted, so the result is the storage permission's status unless
        // that status ranks below accepted in severity.
        if (permStatusReadExt.getSeverity() > permissionStatus.getSeverity()) {
            permissionStatus = permStatusReadExt;
        }
        return permissionStatus;
    }

    /**
     * Names the permission to check: "AllFilesAccess" when the helper says all-files access is
     * required, otherwise READ_EXTERNAL_STORAGE.
     */
    private String showOasOffDialog(){
        if(new AllFilesAccessHelper(new PermissionHelper()).isAccessRequired()){
            return "AllFilesAccess";
        }else{
            return "android.permission.READ_EXTERNAL_STORAGE";
        }
    }

    /**
     * Restores the screen title when a fragment pushed on top is popped.
     */
    @Override
    public void onPopBackStack() {
        getActivity().setTitle(R.string.label_security_settings);
    }

    /**
     * Despite its name, this wires the app-privacy realtime scan checkbox and interval list from
     * AppPrivacyManager. It also mirrors the realtime state into SettingsStore and restyles the
     * general category. If the activity or manager is missing it returns early and these
     * preferences get no listener.
     */
    private void isMessageScanUnsupported() {
        final FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        AppPrivacyManager apm = AppPrivacyManager.getInstance(context);
        if (apm == null) {
            return;
        }

        boolean isRealtimeScanOn = apm.isRealtimeScanEnabled();
        // realtime scan
        CheckBoxPreference realtimescanPref =
                (CheckBoxPreference)findPreference("ap_pref_key_realtimescan");
        if (realtimescanPref != null) {
            // The checkbox is set from the manager each time preferences are built, so it shows
            // the live state rather than a persisted preference value.
            realtimescanPref.setChecked(isRealtimeScanOn);
            SettingsStore storageagent = SettingsStore.getInstance(getActivity().getApplicationContext());
            storageagent.setPrivacyRealtimeScanEnabled(isRealtimeScanOn);
            realtimescanPref.setOnPreferenceChangeListener(this);
        }

        // oss interval
        ScanIntervalConfig config = apm.getScanInterval();
        ListPreference ossIntervalPref =
                (ListPreference)findPreference("ap_pref_key_oss_interval");
        if (ossIntervalPref != null) {
            ossIntervalPref.setOnPreferenceChangeListener(this);
            if (config != null) {
                // config.intervalIndex is 1-based, so an interval of 1 selects the first entry (index
                // 0).
                ossIntervalPref.setValueIndex(config.intervalIndex - 1);
                ossIntervalPref.setSummary(Html.fromHtml(getString(
                        com.zenrivio.ap.resources.R.string.ap_settings_oss_interval_summary, ossIntervalPref.getEntry())));
            }
        }

        HelpPreferenceCategory category =
                (HelpPreferenceCategory)findPreference("ap_settings_id_category_general");
        category.setTitle(getResources().getString(R.string.ap_privacy_general_title));
        category.setLayoutResource(com.zenrivio.ap.resources.R.layout.preference_category_custom_white_bg_title);
    }

    /**
     * Despite its name, this wires the web security section. It assigns webCategory,
     * webProtectionPreference and webAlertPreference and decides from the license whether each is
     * removed, disabled or hooked to this listener.
     */
    private void refreshFilesScanState() {
        final FragmentActivity context = getActivity();
        Context appContext = context.getApplicationContext();
        boolean isFeatureOn = false;
        boolean isFeatureAvailable = false;

        FeatureConfig lm = (FeatureConfig)(new LicenseManager(appContext));

        webCategory =
                (VZWSaHelpPreferenceCategory)findPreference("sa_pref_protection_settings_key_web");
        if (webCategory != null) {
            webCategory.setTitle(R.string.web_security_title);
        }

        webProtectionPreference =
                (CheckBoxPreference)findPreference("sa_pref_protection_on_key");
        // Both flags come from the same license check on the SA feature.
        isFeatureOn = lm.isFeatureEnabled(appContext.getString(com.zenrivio.sa.resources.R.string.feature_sa));
        isFeatureAvailable = lm.isFeatureEnabled(appContext.getString(com.zenrivio.sa.resources.R.string.feature_sa));
        if (webProtectionPreference != null) {
            // An unlicensed feature removes the checkbox from its category and nulls the field,
            // and later code treats that null as the preference being absent.
            if (!isFeatureAvailable) {
                if (webCategory != null) {
                    webCategory.removePreference(webProtectionPreference);
                    webProtectionPreference = null;
                }
            } else if (!isFeatureOn) {
                // Disabled web protection
                if (webCategory != null) {
                    webProtectionPreference.setEnabled(false);
                    AnalyticsEvents.trackEvent(appContext,
                            VZGAEvent.WEB_SECURITY_SAFE_WEB_TURN_OFF, null,
                            getString(R.string.safe_web_off_event_label),
                            getString(R.string.safe_web_screen_name));

                    AnalyticsEvents.trackEvent(appContext, VZGAEvent.WEB_SECURITY_SAFE_WEB, null,
                            getString(R.string.safe_web_off_event_label),
                            getString(R.string.safe_web_screen_name));
                    SettingsStore clientSettingsStore = SettingsStore.getInstance(getActivity().getApplicationContext());
                    clientSettingsStore.setWebProtectionEnabled(false,this::logDisabledFeatureStatus);
                }
            } else {
                // Hook listener
                webProtectionPreference.setOnPreferenceChangeListener(this);
                // OBS STATE
                if (updateOssSummary()){
                    sendAnalyticsEvent(VZGAEvent.WEB_SECURITY_SAFE_WEB_TURN_ON,
                            getString(R.string.safe_web_on_event_trigger),
                            getString(R.string.safe_web_turn_on_event_label),
                            getString(R.string.safe_web_on_event_label1),
                            getString(R.string.safe_web_screen_name));
                    sendAnalyticsEvent(VZGAEvent.WEB_SECURITY_SAFE_WEB,
                            getString(R.string.safe_web_on_event_trigger),
                            getString(R.string.safe_web_on_event_label),
                            getString(R.string.safe_web_on_event_label1),
                            getString(R.string.safe_web_screen_name));
                    SettingsStore clientSettingsStore = SettingsStore.getInstance(getActivity().getApplicationContext());
                    clientSettingsStore.setWebProtectionEnabled(true,this::logInitialWebProtectionStatus);
                }
            }
        }

        webAlertPreference =
                (CheckBoxPreference)findPreference("sa_pref_protection_alert_on_key");
        if (webAlertPreference != null) {
            // Alerts can be changed only while the feature is licensed; otherwise the checkbox is
            // shown disabled with no listener.
            if (!isFeatureOn) {
                webAlertPreference.setEnabled(false);
            } else {
                webAlertPreference.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Callback for recording the disabled state when the feature is unlicensed; it tracks the
     * status it is given.
     */
    private void logDisabledFeatureStatus(boolean status) {
        AnalyticsEvents.trackEvent(requireContext(),
                VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE,
                TAG,
                Boolean.toString(status),
                "VZWVSMSettingsFragment"
        );
    }

    /**
     * Callback for recording the initial enabled state found when the screen is built.
     */
    private void logInitialWebProtectionStatus(boolean status) {
        AnalyticsEvents.trackEvent(requireContext(),
                VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE,
                TAG,
                Boolean.toString(status),
                "VZWVSMSettingsFragment"
        );
    }

    /**
     * The report is built from label1 by AnalyticsHelper, and label2 is added under the
     * "Event.Label.1" field. Nothing is sent while reporting is disabled.
     */
    private void sendAnalyticsEvent(VZGAEvent category, String action, String label1, String label2, String screenName) {
        ReportSession vrt = new ReportSessionImpl(getContext());

        if(vrt.isEnabled()){

            Report vReport = AnalyticsHelper.createReport(category,getContext(),action, label1, screenName);
            vReport.putField("Event.Label.1", label2);
            vrt.send(vReport);
        }

    }
    /**
     * Opens the accessibility guide with its icon, text and steps as extras; the steps string has
     * the product name filled in. REORDER_TO_FRONT brings an existing guide activity forward
     * instead of stacking a new one, and the current activity's intent is passed as the base.
     */
    private void launchAccessibilityGuide(Activity context) {
        Intent asLaunchIntent = IntentFactory.createIntent(context, "mcafee.intent.action.accessibility_guide");
        asLaunchIntent.putExtra("icon", com.zenrivio.sa.resources.R.drawable.accessibility_icon_general);
        asLaunchIntent.putExtra("title", getString(com.zenrivio.sa.resources.R.string.sa_as_guide_title));
        asLaunchIntent.putExtra("desc", getString(com.zenrivio.sa.resources.R.string.sa_as_guide_description));
        asLaunchIntent.putExtra("base-activity", getActivity().getIntent());
        String productName = context.getString(com.zenrivio.sa.resources.R.string.app_short_name);
        asLaunchIntent.putExtra("product-name", productName);
        asLaunchIntent.putExtra("initiate-feature", "Web Protection");
        asLaunchIntent.putExtra("steps",
                StringFormatter.format(getString(com.zenrivio.sa.resources.R.string.steps_enable_accessibility),
                        new String[]{productName}));
        asLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        asLaunchIntent.putExtra("is-single-feature", true);
        startActivity(asLaunchIntent);
    }

    /**
     * Despite its name, this wires the Wi-Fi security category. It returns early when the category
     * is missing, which leaves wifiProtectionPreference null for the rest of the fragment's life.
     */
    private void hasStoragePermission() {
        final FragmentActivity context = getActivity();
        Context appContext = context.getApplicationContext();
        boolean isFeatureOn = false;
        boolean isFeatureAvailable = false;

        FeatureConfig lm = (FeatureConfig)(new LicenseManager(appContext));

        PreferenceCategory wifiCategory =
                (PreferenceCategory)findPreference("sa_pref_protection_settings_key");
        if (wifiCategory == null) {
            return;
        }
        wifiCategory.setTitle(R.string.wifi_security_title);
        wifiCategory.setLayoutResource(R.layout.preference_category_custom_white_bg_title);

        wifiProtectionPreference =
                (CheckBoxPreference)findPreference("wifi_pref_protection_on_key");
        isFeatureOn = lm.isFeatureEnabled(appContext.getString(R.string.feature_wifi_protection));
        isFeatureAvailable = lm.isFeatureEnabled(appContext.getString(R.string.feature_wifi_protection));
        if (wifiProtectionPreference != null) {
            // As in the web section, an unlicensed feature removes the checkbox and nulls the
            // field.
            if (!isFeatureAvailable) {
                wifiCategory.removePreference(wifiProtectionPreference);
                wifiProtectionPreference = null;
            } else if (!isFeatureOn) {
                // Disabled Wi-Fi protection
                wifiProtectionPreference.setEnabled(false);
                SettingsStore uiExtras = SettingsStore.getInstance(getActivity().getApplicationContext());
                uiExtras.setWifiProtectionEnabled(false);
            } else {
                // Hook listener
                wifiProtectionPreference.setOnPreferenceChangeListener(this);

            }
        }
    }

    /**
     * Check the current wifi protection state
     */
    private boolean isWifiProtectionActive(Context context) {
        // True only when no required permission is missing and the stored WiFiprotection flag is
        // set. Revoking a permission therefore shows protection as off even though the flag stays
        // true.
        return !SAComponent.hasMissingPermissions(context) && wifiStorage.getBoolean("WiFiprotection", false);
    }

    /**
     * Stop and unregister the connection receiver when user removed the location permission.<br>
     * Init the connection receiver when user added the location permission.
     */
    private void syncWifiProtectionState() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        if (wifiProtectionPreference != null) {
            wifiProtectionPreference.setChecked(isWifiProtectionActive(context));

            // The state is checked again rather than cached, and protection is started or stopped
            // to match the checkbox just set.
            if (isWifiProtectionActive(context)) {
                WifiHelper.getInstance(getContext()).startProtection();// init the connection receiver
            } else {
                WifiHelper.getInstance(getContext()).stopProtection();// stop and unregister the connection receiver
            }
        }

    }

    /**
     * Asks for the permissions SAComponent requires, reporting denied ones before and after the
     * request. The host activity must be a BaseActivity because of the cast. A full grant stores
     * WiFiprotection as true; any denial shows a toast and leaves the checkbox unchecked.
     */
    protected void styleManualScanCategory() {
        final FragmentActivity ctx = getActivity();
        if (ctx == null) {
            return;
        }

        PermissionUtils.reportPermissions(ctx, "Wi-Fi Security",
                PermissionUtils.getDeniedPermissions(ctx, SAComponent.getRequiredPermissions()), null);

        ((BaseActivity)ctx).requestPermissions(SAComponent.getRequiredPermissions(),
                new BaseActivity.PermissionResultListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults,
                                                           String[] deniedPermissions, boolean[] rationaleFlags) {
                        PermissionUtils.reportPermissions(ctx.getApplicationContext(), "Wi-Fi Security",
                                deniedPermissions, rationaleFlags);
                        if (PermissionUtils.allGranted(grantResults)) {
                            wifiStorage.edit().putBoolean("WiFiprotection", true).commit();

                        } else {
                            // show no permission toast
                            Logger.debug("VZWWifiSettingsFragment", "show no permission toast.");
                            MessageToast.makeText(
                                    VZWVSMSettingsFragment.this.getActivity(), R.string.ws_no_permissions_tips,
                                    1).show();
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        wifiStorage.addListener(this);
    }

    @Override
    public void onStop() {
        // Pairs with addListener in onStart.
        wifiStorage.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with addObserver and registerCallback in onCreate.
        WifiNetworkDatabase.getInstance(getActivity()).removeObserver(this);
        DebugLogger.getInstance(getActivity().getApplicationContext()).unregisterCallback(loggingListener);
        super.onDestroy();
    }

    /**
     * Initializes the Wi-Fi connection handling.
     */
    protected void styleScanOptionCategory() {
        // Refreshes the shared WifiHelper after Wi-Fi protection is switched on.
        WifiHelper.getInstance(getContext()).refresh();
    }

    @Override
    public void onStorageChanged(ConfigFile store, String key) {
        super.onStorageChanged(store, key);
        // Only these three keys affect what the Wi-Fi checkbox shows; any other change is left to
        // the superclass.
        if (key.equals("protection") || key.equals("WiFiprotection")
                || key.equals("accesibility_enabled")) {// keep for Wi-Fi protection
            // The refresh touches a preference view, so it runs through TaskRunner.runOnUiThread
            // whatever thread reported the change.
            TaskRunner.runOnUiThread(() -> {
                refreshWifiProtectionPreference();
            });
        }
    }

    /**
     * Refresh the Wi-Fi protection preference according to the stored state.
     */
    private void refreshWifiProtectionPreference() {
        // The catch also absorbs the NullPointerException thrown when the Wi-Fi checkbox was
        // removed or never found; the error is only logged.
        try {
            wifiProtectionPreference.setChecked(isWifiProtectionActive(getActivity()));
            wifiProtectionPreference.setOnPreferenceChangeListener(this);
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, 6)) {
                Logger.error(
                        TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Observer callback registered in onCreate; it recomputes the manage-networks summary on the
     * UI thread.
     */
    @Override
    public void onSavedNetworksChanged() {
        Logger.debug(TAG, "onChange update ui");
        TaskRunner.runOnUiThread(() -> {
            updateSummaries();
        });
    }

    private void updateSummaries() {
        initScanActions();
    }

    /**
     * Reports an interval change with the label "scheduled" and the chosen entry's text; nothing
     * is sent when detached or when reporting is off.
     */
    private void refreshEntry(String label1){
        if(getActivity()!=null) {
            ReportSession vReportSession = new ReportSessionImpl(getActivity().getApplicationContext());
            if (vReportSession.isEnabled()) {
                Report vReport = ReportFactory.createReport("event");
                vReport.putField("event","setting_privacy_scan");
                vReport.putField("category","Settings");
                vReport.putField("action","setting_privacy_scan");
                vReport.putField("feature","General");
                vReport.putField("screen","Settings - Privacy");
                vReport.putField("interactive",String.valueOf(true));
                vReport.putField("desired", String.valueOf(false));
                vReport.putField("userInitiated",String.valueOf(true));
                vReport.putField("label","scheduled");
                vReport.putField("hit_label_1",label1);
                vReportSession.send(vReport);
            }
        }
    }

    /**
     * Keep-on handler for the Wi-Fi dialog: the rejected change already left the checkbox on, so
     * nothing remains to do.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * Keep-on handler for the web security dialog, for the same reason as ignoreDialogClick.
     */
    private static void ignoreDialogClickAlt(DialogInterface dialog, int which) {

    }
}
