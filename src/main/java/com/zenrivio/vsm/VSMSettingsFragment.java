/*
 * Builds and runs the security-scan settings screen. It binds checkbox and entry rows from an XML
 * preference tree to values in the SETTINGS section of the shared ConfigStore, writes user changes
 * back, and re-reads everything when the store or the message-capability storage reports a change.
 * Changes flow through onPreferenceChange, either into applyScanOption or into direct writes. A
 * change that would leave real-time scanning with no active scan type is turned into a
 * confirmation dialog, whose answer onOasOffDecision handles using the shared oasTurningOff flag
 * to tell where the dialog came from. After scan-type changes the combined OdsType value is
 * recomputed, and some changes send report events when the report session is enabled.
 */
package com.zenrivio.vsm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.MessageFormatter;
import com.zenrivio.utils.PermissionHelper;
import com.zenrivio.utils.AllFilesAccessPermission;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.config.ScanProfileConfig;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.vsmandroid.DeviceCapabilities;
import com.zenrivio.vsmandroid.EntryPreference;
import com.zenrivio.wifi.config.WifiConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the change listener for every checkbox on the screen. While resumed it also listens on
 * the shared config store, and it listens on the vsm.cfg file so that a change to message
 * capability triggers a refresh.
 */
public class VSMSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ConfigFile.Listener, ConfigStore.ConfigListener {
    public static String summaryText;

    private static final String TAG = "VSMSettingsFragment";

    /**
     * Id passed to showDialog and matched in onCreateDialog for the confirmation shown before
     * real-time scanning is turned off.
     */
    protected  static final int DIALOG_QUERY_OAS_OFF = 0;

    /**
     * Links a preference key in the XML to the fragment class that the entry opens.
     * entryPreference starts null and bindPreferences fills it in only when the key is found on
     * the screen.
     */
    protected class EntryItem {
        public String entryKey;
        public String fragmentClassName;
        public EntryPreference entryPreference;

        public EntryItem(String key, String clsName, EntryPreference pref) {
            this.entryKey = key;
            this.fragmentClassName = clsName;
            this.entryPreference = pref;
        }
    }

    /**
     * Result of readOnOffState: the stored switch value, with the matching on or off label and a
     * green or red color resource.
     */
    private class StatusInfo {
        public boolean enabled;
        public String label;
        public int colorRes;
    }

    /**
     * Pairs a per-scan-type action key in SETTINGS with a numeric code. The action-summary and
     * clean-app-notification handlers write the same value into every prefKey in scanActions.
     */
    public class ScanActionItem {
        public String prefKey;
        public int actionCode;

        public ScanActionItem(String key, int action) {
            this.prefKey = key;
            this.actionCode = action;
        }
    }

    /**
     * Shared config store that every refresh reads and most handlers write. It is assigned in
     * onCreatePreferences and must be set before onResume registers on it.
     */
    protected ConfigStore settings = null;
    /**
     * The vsm.cfg storage. It is watched so that a change to the message-functionality domain
     * refreshes the screen.
     */
    private ConfigFile settingsStore = null;
    protected CheckBoxPreference oasSwitchPref;
    protected CheckBoxPreference filesScanPref;
    protected CheckBoxPreference extraCheckPref;
    protected CheckBoxPreference packageScanPref;
    /**
     * Null when message scanning is unsupported and the row was removed. Every use checks for
     * null, and refreshPreferences rebuilds the row if support appears later.
     */
    private CheckBoxPreference messageScanPref;
    private CheckBoxPreference pupScanPref;
    /**
     * Null after bindPreferences, because the quarantine category is always removed, so the
     * quarantine branch in refreshPreferences is skipped.
     */
    private CheckBoxPreference quarantinePref;
    private CheckBoxPreference actionSummaryPref;
    private CheckBoxPreference cleanAppNotificationPref;

    /**
     * Four entries at fixed indexes: 0 scheduled scan, 1 scan profile, 2 virus definition update,
     * 3 saved Wi-Fi networks. Other methods address them by these indexes.
     */
    protected EntryItem[] entries = null;
    protected ScanActionItem[] scanActions = null;
    /**
     * True while the off-confirmation dialog was opened by the master real-time switch rather than
     * by unchecking the last scan type. onOasOffDecision reads and clears it.
     */
    protected boolean oasTurningOff = false;
    protected WifiConfig wifiStorage;
    private final AllFilesAccessPermission permissionHelper = new AllFilesAccessPermission(new PermissionHelper());

    /**
     * Posted from listener callbacks. It checks that the fragment is still attached, because a
     * callback can arrive after the activity is gone and refreshPreferences reads it through
     * getActivity.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                refreshPreferences();
            }
        }
    };

    @Override
    protected void onInitializeAttributes(final Context context) {
        mAttrName = "vsm";
        mAttrTitle = context.getText(R.string.vsm_popup_settings_msg_link);
        mAttrPreferences = R.xml.vsm_settings_main;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getText(R.string.vsm_scan_title).toString());
    }

    @Override
    protected void onCreatePreferences(final Bundle savedInstanceState) {
        // settings and settingsStore must be set before bindPreferences, which reads the store,
        // and before onResume registers listeners on both.
        super.onCreatePreferences(savedInstanceState);

        settings = ConfigStore.getInstance(getActivity());
        final ConfigStorage store = new ConfigStorage(getActivity());
        settingsStore = (ConfigFile) store.getStorage("vsm.cfg");
        bindPreferences();
        // Restores the visibility saved by onSaveInstanceState. A missing key defaults to visible.
        if (savedInstanceState != null) {
            setHidden(!savedInstanceState.getBoolean("visibleState", true));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered only while resumed and removed in onPause. Changes made while
        // paused are picked up by the refresh below instead of by callbacks.
        settings.registerListener(this);
        settingsStore.addListener(this);
        refreshPreferences();
    }

    @Override
    public void onPause() {
        settings.unregisterListener(this);
        settingsStore.removeListener(this);
        super.onPause();
    }

    private void noopHook() {
    }

    /**
     * Runs once per preference inflation. It styles the categories, binds each checkbox to its
     * stored value and to this listener, wires up the entry rows, and removes rows the device or
     * configuration does not support. If detached it returns early and leaves the preference
     * fields and arrays null.
     */
    private void bindPreferences() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The arrays must exist before the loop below and before any change handler iterates over
        // scanActions.
        initScanActions();
        initEntries();
        styleAutoScanCategory();
        styleManualScanCategory();
        styleScanOptionCategory();
        styleScanActionCategory();

        final Resources res = getResources();
        // Maximum number of summary lines for entry rows, read from an integer resource.
        final int sumLines = res.getInteger(R.integer.vsm_pref_max_summary_line);
        oasSwitchPref = (CheckBoxPreference) findPreference("pref_key_enable_oas_switch");
        packageScanPref = (CheckBoxPreference) findPreference("pref_key_enable_package_scan");
        messageScanPref = (CheckBoxPreference) findPreference("pref_key_enable_message_scan");
        pupScanPref = (CheckBoxPreference) findPreference("pref_key_enable_pup_scan");
        filesScanPref = (CheckBoxPreference) findPreference("pref_key_enable_files_scan");
        actionSummaryPref = (CheckBoxPreference) findPreference("pref_key_action_summary");
        cleanAppNotificationPref = (CheckBoxPreference) findPreference("pref_key_clean_app_notification");

        // Only entries whose key is present get bound. An absent key leaves entryPreference null,
        // and refreshPreferences skips such entries.
        for (int i = 0; i < 4; ++i) {
            final EntryItem entry = entries[i];
            final EntryPreference ep = (EntryPreference) findPreference(entry.entryKey);
            if (ep != null) {
                ep.setMaxSummaryLines(sumLines);
                ep.setFragmentClassName(entry.fragmentClassName);
                ep.setActivity(activity);
                entries[i].entryPreference = ep;
                refreshEntry(entry.entryKey);
            }
        }
        entries[1].entryPreference.setAddToStack(false);

        // With the profile feature off, the profile category is removed and the enable gate
        // further down always passes true.
        boolean enabledProfile = PrefsReader.getBoolean(activity, "enable_vsm_profile", false);
        if (!enabledProfile) {
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("vsm_pref_main_screen_key");
            Preference pref = findPreference("pref_cate_scan_profile_settings");
            if (prefScreen != null && pref != null) {
                prefScreen.removePreference(pref);
            }
        }

        oasSwitchPref.setOnPreferenceChangeListener(this);
        boolean enabled = settings.getBoolean("SETTINGS", "OasSwitch", true);
        oasSwitchPref.setChecked(enabled);

        packageScanPref.setOnPreferenceChangeListener(this);
        enabled = settings.getBoolean("SETTINGS", "PackageScan", true);
        packageScanPref.setChecked(enabled);

        // When message scanning is unsupported, the row is removed and the field set to null, so
        // later code treats the row as absent.
        if (!isMessageScanUnsupported()) {
            messageScanPref.setOnPreferenceChangeListener(this);
            enabled = settings.getBoolean("SETTINGS", "MessageScan", true);
            messageScanPref.setChecked(enabled);
        } else {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cate_manual_scan_settings");
            if (preferenceCategory != null) {
                preferenceCategory.removePreference(messageScanPref);
            }
            messageScanPref = null;
        }

        pupScanPref.setOnPreferenceChangeListener(this);
        enabled = settings.getBoolean("SETTINGS", "PupScan", true);
        pupScanPref.setChecked(enabled);

        filesScanPref.setOnPreferenceChangeListener(this);
        enabled = settings.getBoolean("SETTINGS", "FilesScan", true);
        filesScanPref.setChecked(enabled);

        actionSummaryPref.setOnPreferenceChangeListener(this);
        // ScanAction 0 shows as checked and any other value as unchecked. The change handler
        // writes 0 for checked and 1 for unchecked.
        int action = settings.getInt("SETTINGS", "ScanAction", 0);
        actionSummaryPref.setChecked(action == 0);

        cleanAppNotificationPref.setOnPreferenceChangeListener(this);
        // CleanAppNotification uses the opposite mapping: 1 is checked and is the default, 0 is
        // unchecked.
        int cleanAppNotification = settings.getInt("SETTINGS", "CleanAppNotification", 1);
        cleanAppNotificationPref.setChecked(cleanAppNotification == 1);

        PreferenceScreen preferenceScreen = getPreferenceScreen(); // get the preferences root
        // The quarantine category is always removed from the root screen.
        Preference quarantine = findPreference("pref_cate_quarantine_settings");
        preferenceScreen.removePreference(quarantine);
        quarantinePref = null;

        // profile type 2 is the custom profile
        if (enabledProfile && (ScanProfileConfig.getProfileType(activity) != 2)) {
            // A preset profile locks the switches. Only the custom profile, or a disabled profile
            // feature, leaves them editable, and managed configuration can still disable them
            // afterwards.
            setEntriesEnabled(false);
        } else {
            setEntriesEnabled(true);
        }

        // Runs last so the files checkbox reflects storage permission as well as the stored value,
        // overriding the plain setChecked above.
        refreshFilesScanState();
    }

    /**
     * Sets the category title and layout. Like the other style methods, it dereferences the
     * category directly, so the key must exist in the XML.
     */
    private void styleScanActionCategory() {
        PreferenceCategory actionPrefCategory = (PreferenceCategory) findPreference("pref_cate_scan_action_settings");
        actionPrefCategory.setTitle(getResources().getString(R.string.vsm_scan_action_group_name));
        actionPrefCategory.setLayoutResource(R.layout.preference_category_custom_no_info_icon);
    }

    private void styleAutoScanCategory() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cate_auto_scan_settings");
        preferenceCategory.setTitle(getResources().getString(R.string.label_security_settings));
        preferenceCategory.setLayoutResource(R.layout.preference_category_custom_white_bg_title);
    }

    private void styleManualScanCategory() {
        PreferenceCategory manualScanCategory = (PreferenceCategory) findPreference("pref_cate_manual_scan_settings");
        manualScanCategory.setLayoutResource(R.layout.preference_category_custom_no_info_icon);
    }

    private void styleScanOptionCategory() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cate_scan_option_settings");
        preferenceCategory.setLayoutResource(R.layout.preference_category_custom_no_info_icon);
    }

    /**
     * Under managed configuration, disables every scan checkbox whatever the profile state. It is
     * called at the end of setEntriesEnabled, so it wins over an enable.
     */
    private void disableAllIfManaged() {
        ConfigStore configStore = ConfigStore.getInstance(getActivity());
        if (configStore.isManaged()) {
            CheckBoxPreference checkBoxPreference = oasSwitchPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
            checkBoxPreference = packageScanPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
            checkBoxPreference = messageScanPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
            checkBoxPreference = pupScanPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
            checkBoxPreference = filesScanPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
            checkBoxPreference = actionSummaryPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
            checkBoxPreference = cleanAppNotificationPref;
            if (checkBoxPreference != null)
                checkBoxPreference.setEnabled(false);
        }
    }

    /**
     * Recreated on each bind. The four keys are the per-scan-type action settings that receive the
     * same value as ScanAction.
     */
    private void initScanActions() {
        scanActions = new ScanActionItem[4];
        scanActions[0] = new ScanActionItem("OdsScanAction", 104);
        scanActions[1] = new ScanActionItem("OasScanAction", 210);
        scanActions[2] = new ScanActionItem("OssScanAction", 308);
        scanActions[3] = new ScanActionItem("EndProtectionAction", 503);
    }

    /**
     * Filled by index rather than in order, so the slot numbers are what the rest of the class
     * relies on. The virus-definition entry has an empty fragment class name.
     */
    private void initEntries() {
        entries = new EntryItem[4];
        entries[0] = new EntryItem("pref_key_oss_entry",
                "com.zenrivio.vsmandroid.ScheduledScanSettingsFragment",
                null);
        entries[3] = new EntryItem("pref_key_manage_wifi_networks",
                "com.zenrivio.verizon.wifi.ui.fragments.SelectSavedNetworkFragment",
                null);
        entries[2] = new EntryItem("pref_key_update_virus_definition", "", null);
        entries[1] = new EntryItem("pref_key_scan_profile_entry",
                "com.zenrivio.vsmandroid.VsmProfileDialogFragment",
                null);
    }

    /**
     * Re-reads every bound row from the store. It is called on resume and from listener callbacks.
     * Each field is null-checked because rows may have been removed or binding may have been
     * skipped.
     */
    private void refreshPreferences() {
        final FragmentActivity activity = getActivity();
        final boolean enabledProfile = PrefsReader.getBoolean(activity, "enable_vsm_profile",
                false);
        // Same profile gate as in bindPreferences, re-evaluated because the profile type may have
        // changed since binding.
        if (enabledProfile && (ScanProfileConfig.getProfileType(getActivity()) != 2)) {
            setEntriesEnabled(false);
        } else {
            setEntriesEnabled(true);
        }

        boolean enabled;
        if (oasSwitchPref != null) {
            enabled = settings.getBoolean("SETTINGS", "OasSwitch", true);
            oasSwitchPref.setChecked(enabled);
        }
        if (packageScanPref != null) {
            enabled = settings.getBoolean("SETTINGS", "PackageScan", true);
            packageScanPref.setChecked(enabled);
        }
        if (messageScanPref != null) {
            enabled = settings.getBoolean("SETTINGS", "MessageScan", true);
            messageScanPref.setChecked(enabled);
        }
        if (pupScanPref != null) {
            enabled = settings.getBoolean("SETTINGS", "PupScan", true);
            pupScanPref.setChecked(enabled);
        }
        if (filesScanPref != null) {
            enabled = settings.getBoolean("SETTINGS", "FilesScan", true);
            filesScanPref.setChecked(enabled);
        }
        if (actionSummaryPref != null) {
            int action = settings.getInt("SETTINGS", "ScanAction", 0);
            actionSummaryPref.setChecked(action == 0);
        }
        if (cleanAppNotificationPref != null) {
            int cleanAppNotification = settings.getInt("SETTINGS", "CleanAppNotification", 1);
            cleanAppNotificationPref.setChecked(cleanAppNotification == 1);
        }
        if (quarantinePref != null) {
            enabled = settings.getBoolean("SETTINGS", "Quarantine", true);
            quarantinePref.setChecked(enabled);
        }

        // Re-renders the titles and summaries of the entries that were found on the screen.
        if (entries != null) {
            for (int i = 0; i < 4; ++i) {
                EntryItem entryItem = entries[i];
                if (entryItem.entryPreference != null) {
                    refreshEntry(entryItem.entryKey);
                }
            }
        }

        // Rebuilds the message scan row when support appears after binding, for example after the
        // has_message_functionality storage changes. Order 2 sets its position within the manual
        // scan category.
        if (!isMessageScanUnsupported() && messageScanPref == null) {
            messageScanPref = new com.zenrivio.preference.CheckBoxPreference(getActivity());
            messageScanPref.setKey("pref_key_enable_message_scan");
            messageScanPref.setSummary(R.string.vsm_settings_message_scan_summary);
            messageScanPref.setTitle(R.string.vsm_settings_message_scan_title);
            messageScanPref.setOrder(2);
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cate_manual_scan_settings");
            preferenceCategory.addPreference(messageScanPref);
            messageScanPref.setOnPreferenceChangeListener(this);
            enabled = settings.getBoolean("SETTINGS", "MessageScan", true);
            messageScanPref.setChecked(enabled);
        }

        refreshFilesScanState();
    }

    /**
     * Dispatches by key. The scheduled-scan and virus-definition rows get their own summary, and
     * the Wi-Fi row needs nothing. Any other key, which is the scan profile row, updates the
     * profile title and then also the scheduled-scan summary.
     */
    private void refreshEntry(String entryKey) {
        if (entryKey.equals("pref_key_oss_entry")) {
            updateOssSummary();
        } else if (entryKey.equals("pref_key_update_virus_definition")) {
            updateVirusDefSummary();
        } else if (!entryKey.equals("pref_key_manage_wifi_networks")) {
            updateProfileTitle();
            noopHook();
            updateOssSummary();
        }
    }

    /**
     * Renders entry 0 from the scheduled scan switch, interval, time and day keys.
     */
    private void updateOssSummary() {
        bindEntryPreference(entries[0].entryPreference, "OssSwitch", "OssInterval",
                "OssTriggerTime",
                "OssTriggerDate", R.string.vsm_scheduled_scan_summary,
                R.string.vsm_scan_frequency_title);
    }

    /**
     * Passes empty keys; only the title of this row is kept, since bindEntryPreference replaces
     * its summary with blanks.
     */
    private void updateVirusDefSummary() {
        bindEntryPreference(entries[2].entryPreference, "", "", "", "",
                R.string.vsm_virus_scan_details,
                R.string.vsm_scheduled_update_virus_definition);
    }

    /**
     * Reads a stored time of day in seconds, defaulting to 0, and formats it.
     */
    protected String formatStoredTime(String section, String key) {
        int time = settings.getInt(section, key, 0);
        return formatTime(time);
    }

    /**
     * Treats time as seconds since midnight. 30600 gives hour 8 and minute 30, shown as 8:30 AM or
     * 08:30 depending on the device's 12/24-hour setting read by DateFormat. Leftover seconds are
     * dropped and the date is today's. A value of 86400 or more gives hour 24 or later, which the
     * lenient Calendar rolls into a later day.
     */
    public String formatTime(int time) {
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(getActivity()).format(cal.getTime());
    }

    /**
     * Renders one entry row. The title comes from idsTitle, and the summary is idsSummary followed
     * by the schedule. The virus-definition row is special-cased and shows neither the on/off
     * label nor the schedule.
     */
    private void bindEntryPreference(Preference entryPref, String swKey, String intrvKey,
                                     String trgTmKey,
                                     String trgDateKey, int idsSummary, int idsTitle) {
        final StatusInfo info = readOnOffState("SETTINGS", swKey, false);
        final Resources res = getResources();

        String entryKey = entryPref.getKey();

        // An enabled row shows the plain title. A disabled row, other than virus definition,
        // appends the on/off label text to the title.
        if (entryPref.isEnabled()) {
            if (!entryKey.equalsIgnoreCase("pref_key_update_virus_definition")) {
                String statusText = res
                        .getString(R.string.vsm_on_off_status, getResources().getColor(info.colorRes) & 0x00FFFFFF, info.label);
                entryPref.setTitle(res.getString(idsTitle));

            } else {
                entryPref.setTitle(res.getString(idsTitle));
            }
        } else {

            if (!entryKey.equalsIgnoreCase("pref_key_update_virus_definition")) {
                entryPref.setTitle(res.getString(idsTitle) + info.label);
            } else {
                entryPref.setTitle(res.getString(idsTitle));

            }

        }

        String desc = res.getString(idsSummary);
        // With the switch on, interval 3 (also the default) renders weekly, and any other interval
        // renders daily. With the switch off, the "never" text is appended.
        if (info.enabled) {
            final int interval = settings.getInt("SETTINGS", intrvKey, 3);
            final String time = formatStoredTime("SETTINGS", trgTmKey);
            if (interval == 3) {
                // The stored day is 1-based, defaulting to 1: day 1 reads days[0] and day 7 reads
                // days[6].
                int dayIdx = settings.getInt("SETTINGS", trgDateKey, 1);
                String days[] = res.getStringArray(R.array.vsm_array_week_days);
                desc += res.getString(R.string.vsm_scheduled_summary_weekly, days[dayIdx - 1], time);
            } else {
                desc += res.getString(R.string.vsm_scheduled_summary_daily, time);
            }
        } else {
            desc += res.getString(R.string.vsm_scheduled_summary_never);
        }

        // The virus-definition summary is set to blanks, discarding the schedule text built above.
        if (entryKey.equalsIgnoreCase("pref_key_update_virus_definition")) {
            entryPref.setSummary("   ");

        } else {
            entryPref.setSummary(desc);
        }
    }

    /**
     * Maps profile type 0 to performance, 1 to security and anything else to custom, then sets
     * entry 1's title and tip. Entry 1 must already be bound.
     */
    private void updateProfileTitle() {
        int type = ScanProfileConfig.getProfileType(getActivity());
        int id = 0;
        int tipId = 0;
        if (type == 0) {
            id = R.string.vsm_scan_profile_performance_s;
            tipId = R.string.vsm_scan_profile_performance_tip;
        } else if (type == 1) {
            id = R.string.vsm_scan_profile_security_s;
            tipId = R.string.vsm_scan_profile_security_tip;
        } else {
            id = R.string.vsm_scan_profile_custom_s;
            tipId = R.string.vsm_scan_profile_custom_tip;
        }
        String typeString = getResources().getString(id);
        String profileTxt = getResources().getString(R.string.vsm_scan_profile_title, typeString);

        entries[1].entryPreference.setTitle(profileTxt);
        entries[1].entryPreference.setSummary(tipId);
    }

    /**
     * Returns the stored switch value with the matching label and color. The default applies when
     * the key is absent.
     */
    private StatusInfo readOnOffState(String secName, String switchName, boolean defValIfNotFound) {
        final StatusInfo info = new StatusInfo();

        info.enabled = settings.getBoolean(secName, switchName, defValIfNotFound);
        if (info.enabled) {
            info.colorRes = R.color.green;
            info.label = getResources().getString(R.string.vsm_on);
        } else {
            info.colorRes = R.color.red;
            info.label = getResources().getString(R.string.vsm_off);
        }

        return info;
    }

    /**
     * Called before real-time scanning is turned on, so that package or message scanning is
     * active. If the message row is absent, package scanning is forced on. Otherwise both are
     * turned on only when both were off; package off with message on leaves both unchanged.
     * OasSwitch is then stored as true.
     */
    protected void ensureDefaultScanSettings() {
        boolean isPkgEnabled = settings.getBoolean("SETTINGS", "PackageScan", false);
        if (messageScanPref == null) {
            if (!isPkgEnabled) {
                settings.setValue("SETTINGS", "PackageScan", "true");
            }
        } else {
            boolean isMsgEnabled = settings.getBoolean("SETTINGS", "MessageScan", false);
            if (!(isPkgEnabled || isMsgEnabled)) {
                settings.setValue("SETTINGS", "PackageScan", "true");
                settings.setValue("SETTINGS", "MessageScan", "true");
            }
        }

        final ConfigStore cs = ConfigStore.getInstance(getActivity());
        cs.setValue("SETTINGS", "OasSwitch", "true");
    }

    /**
     * Writes only the master switch; the scan-type flags are left untouched.
     */
    private void turnOffOas() {
        final ConfigStore cs = ConfigStore.getInstance(getActivity());
        cs.setValue("SETTINGS", "OasSwitch", Boolean.FALSE.toString());
    }

    /**
     * Returns whether the checkbox may take the new value. Returning false keeps the old state on
     * screen, which is how the master switch stays checked until the dialog is answered.
     */
    @Override
    public boolean onPreferenceChange(Preference property, Object newValue) {
        String key = property.getKey();

        boolean bRet = false;

        boolean isReportingEnabled;
        // Turning on is accepted after the defaults are written. Turning off is accepted at once
        // only if the store already says off. Otherwise the dialog is shown, the change is
        // refused, and oasTurningOff records where the dialog came from.
        if (key.equals("pref_key_enable_oas_switch")) {
            final boolean enable = ((Boolean) newValue).booleanValue();
            bRet = (enable == true);
            if (enable) {
                ensureDefaultScanSettings();
            } else {
                final ConfigStore cs = ConfigStore.getInstance(getActivity());
                final boolean clicked = cs.getBoolean("SETTINGS", "OasSwitch", false);
                if (clicked == true) {
                    oasTurningOff = true;
                    showOasOffDialog();
                } else {
                    bRet = true;
                }
            }
        } else if (key.equals("pref_key_enable_package_scan")
                || key.equals("pref_key_enable_pup_scan")
                || key.equals("pref_key_enable_message_scan")
                || key.equals("pref_key_enable_files_scan")) {
            // Scan-type checkboxes are delegated so the last-enabled check and the permission
            // handling apply to them.
            bRet = applyScanOption(key, newValue);
        } else if (key.equals("pref_key_action_summary")) {
            bRet = true;
            // Checked means action 0 and unchecked means 1. The value goes into ScanAction and
            // into each per-scan-type action key.
            Integer action2 = (Integer) ((Boolean) newValue ? 0 : 1);

            final ConfigStore cs = ConfigStore.getInstance(getActivity());
            cs.setValue("SETTINGS", "ScanAction", action2.toString());
            for (final ScanActionItem item : scanActions) {
                cs.setValue("SETTINGS", item.prefKey, action2.toString());
            }
        } else if (key.equals("pref_key_quarantine")) {
            bRet = true;
            final ConfigStore cs = ConfigStore.getInstance(getActivity());
            cs.setValue("SETTINGS", "Quarantine", Boolean.toString((Boolean) newValue));
        } else if (key.equals("pref_key_clean_app_notification")) {
            bRet = true;
            // Checked stores 1 and unchecked stores 0, both in CleanAppNotification and in each
            // per-scan-type action key.
            Integer action2 = (Integer) ((Boolean) newValue ? 1 : 0);
            final ConfigStore cs = ConfigStore.getInstance(getActivity());
            cs.setValue("SETTINGS", "CleanAppNotification", action2.toString());
            for (final ScanActionItem item : scanActions) {
                cs.setValue("SETTINGS", item.prefKey, action2.toString());
            }
        }

        // A second pass writes the action value through the fragment's own store reference. When
        // notifications are being disabled (value 1), it also sends a report event if the report
        // session is enabled.
        if (key.equals("pref_key_action_summary")) {
            Integer action2 = (Integer) ((Boolean) newValue ? 0 : 1);
            settings.setValue("SETTINGS", "ScanAction", action2.toString());
            if ((action2.intValue() == 1) && (getActivity() != null)) {
                ReportSession session = new ReportSessionImpl(
                        getActivity().getApplicationContext());
                isReportingEnabled = session.isEnabled();
                if (isReportingEnabled) {
                    Report report = ReportFactory.createReport("event");
                    report.putField("event",
                            "settings_security_scan_notifications_disabled");
                    report.putField("category",
                            "Settings");
                    report.putField("action",
                            "Notifications Disabled");
                    report.putField("feature",
                            "General");
                    report.putField("screen",
                            "Settings - Security Scan");
                    report.putField ("interactive", String.valueOf(true));
                    report.putField ("desired", String.valueOf(false));
                    report.putField ("userInitiated", String.valueOf(true));
                    session.send(report);

                }
            }
            for (final ScanActionItem item : scanActions) {
                settings.setValue("SETTINGS", item.prefKey, action2.toString());
            }
        } else if (key.equals("pref_key_quarantine")) {
            settings.setValue("SETTINGS", "Quarantine", Boolean.toString((Boolean) newValue));
        }

        return bRet;
    }

    @Override
    public boolean onPreferenceClick(Preference property) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores visibility as positive, so a missing key restores as visible.
        savedInstanceState.putBoolean("visibleState", !isHidden());
    }

    /**
     * Posts the refresh to the UI thread, where preference views are updated, and skips it when
     * detached.
     */
    @Override
    public void onSettingChanged(final String key, final String value) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(refreshRunnable);
        }
    }

    /**
     * Applies one scan-type checkbox change and returns whether the checkbox accepts it. PUP
     * scanning is stored right away and skips the last-enabled check. For package, message and
     * files, turning one off while real-time scanning is on is refused with the dialog when
     * exactly one of the three is stored as enabled. For example, with package on and the others
     * off, unchecking package opens the dialog.
     */
    protected boolean applyScanOption(final String key, final Object newValue) {
        boolean bRet = true;
        final Boolean enabled = (Boolean) newValue;
        final ConfigStore cs = ConfigStore.getInstance(getActivity());
        final boolean oasOn = cs.getBoolean("SETTINGS", "OasSwitch", false);

        boolean isReportingEnabled;
        ReportSession session;
        if (key.equals("pref_key_enable_pup_scan")) {
            // Always accepted, and returns before OdsType is recomputed. Turning PUP scanning off
            // reports an event when the report session is enabled.
            cs.setValue("SETTINGS", "PupScan", Boolean.toString(enabled));
            if (!enabled.booleanValue() && getActivity() != null) {
                session = new ReportSessionImpl(getActivity().getApplicationContext());
                isReportingEnabled = session.isEnabled();
                if (isReportingEnabled) {
                    Report report = ReportFactory.createReport("event");
                    report.putField("event",
                            "settings_security_scan_options_changed");
                    report.putField("category",
                            "Settings");
                    report.putField("action",
                            "Scan Option Disabled");
                    report.putField("label",
                            "Unwanted Apps");
                    report.putField("feature",
                            "General");
                    report.putField("screen",
                            "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("desired", String.valueOf(false));
                    session.send(report);
                }
            }
            return true;
        } else if (!enabled.booleanValue() && oasOn) {
            // Counts only package, message and files scanning; PUP is not part of the count.
            final boolean isPkgEnabled = settings.getBoolean("SETTINGS", "PackageScan", false);
            final boolean isMsgEnabled = settings.getBoolean("SETTINGS", "MessageScan", false);
            final boolean isMediaEnabled = settings.getBoolean("SETTINGS", "FilesScan", false);

            int enabledScanCount = 0;
            if (isPkgEnabled) {
                ++enabledScanCount;
            }
            if (isMsgEnabled) {
                ++enabledScanCount;
            }
            if (isMediaEnabled) {
                ++enabledScanCount;
            }

            // turning off the last enabled scan type asks to turn off real-time scan instead
            if (enabledScanCount == 1) {
                showOasOffDialog();
                // Refusing keeps the checkbox checked until onOasOffDecision handles the answer.
                return false;
            }
        }

        // Package and message changes are written only when they differ from the stored value. An
        // unchanged value returns early without recomputing OdsType.
        if (key.equals("pref_key_enable_package_scan")) {
            if (
                    settings.getBoolean("SETTINGS", "PackageScan", false) !=
                            enabled.booleanValue()
            ) {
                cs.setValue("SETTINGS", "PackageScan", Boolean.toString(enabled));
                if (!enabled.booleanValue() && (getActivity() != null)) {
                    session = new ReportSessionImpl(getActivity().getApplicationContext());
                    isReportingEnabled = session.isEnabled();
                    if (isReportingEnabled) {
                        Report report = ReportFactory.createReport("event");
                        report.putField("event",
                                "settings_security_scan_options_changed");
                        report.putField("category",
                                "Settings");
                        report.putField("action",
                                "Scan Option Disabled");
                        report.putField("label",
                                "All Apps");
                        report.putField("feature",
                                "General");
                        report.putField("screen",
                                "Settings - Security Scan");
                        report.putField("interactive", String.valueOf(true));
                        report.putField("desired", String.valueOf(false));
                        session.send(report);
                    }
                }
            } else {
                return true;
            }
        } else if (key.equals("pref_key_enable_message_scan")) {
            if (
                    settings.getBoolean("SETTINGS", "MessageScan", false) !=
                            enabled.booleanValue()
            ) {
                cs.setValue("SETTINGS", "MessageScan", Boolean.toString(enabled));
                if (!enabled && (getActivity() != null)) {
                    session = new ReportSessionImpl(getActivity().getApplicationContext());
                    isReportingEnabled = session.isEnabled();
                    if (isReportingEnabled) {
                        Report report = ReportFactory.createReport("event");
                        report.putField("event",
                                "settings_security_scan_options_changed");
                        report.putField("category",
                                "Settings");
                        report.putField("action",
                                "Scan Option Disabled");
                        report.putField("label",
                                "Messages");
                        report.putField("feature",
                                "General");
                        report.putField("screen",
                                "Settings - Security Scan");
                        report.putField("interactive", String.valueOf(true));
                        report.putField("desired", String.valueOf(false));
                        session.send(report);
                    }
                }
            } else {
                return true;
            }
        } else if (key.equals("pref_key_enable_files_scan")) {
            // Enabling files scanning needs storage access. The value is stored now only if
            // permission is already held; otherwise the permission callback stores it. The method
            // still returns true, so the box shows checked in the meantime.
            if (Boolean.TRUE.equals(newValue)) {
                requestFilesPermission(enabled);
            } else {
                final ConfigStore localCfg = ConfigStore.getInstance(getActivity());
                localCfg.setValue("SETTINGS", "FilesScan", Boolean.toString(enabled));
            }
            if (!enabled && (getActivity() != null)) {
                session = new ReportSessionImpl(getActivity().getApplicationContext());
                isReportingEnabled = session.isEnabled();
                if (isReportingEnabled) {
                    Report report = ReportFactory.createReport("event");
                    report.putField("event",
                            "settings_security_scan_options_changed");
                    report.putField("category",
                            "Settings");
                    report.putField("action",
                            "Scan Option Disabled");
                    report.putField("label",
                            "Files");
                    report.putField("feature",
                            "General");
                    report.putField("screen",
                            "Settings - Security Scan");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("desired", String.valueOf(false));
                    session.send(report);
                }
            }
        }

        // Recomputes the combined scan type from the stored flags after a package, message or
        // files change.
        updateOdsType();

        return bRet;
    }

    /**
     * Stores FilesScan directly when no permission request is in progress and every required
     * permission is held. Otherwise it asks through the hosting activity, which must be a
     * BaseActivity for the cast to work, and continues in onFilesPermissionResult.
     */
    private void requestFilesPermission(final Boolean enabled) {
        List<String> requiredPermissions = new ArrayList<>();
        List<String> permissions = this.getRequiredPermissions();
        requiredPermissions.addAll(permissions);
        String[] permArray = new String[requiredPermissions.size()];
        permArray = requiredPermissions.toArray(permArray);
        if (!permissionHelper.isRequestPending() &&
                PermissionUtils.hasPermissions(getContext(), permArray))
            ConfigStore.getInstance(getActivity()).setValue("SETTINGS",
                    "FilesScan", Boolean.toString(enabled));
        else
            ((BaseActivity) getActivity()).requestPermissions(
                    permArray,
                    this::onFilesPermissionResult);
    }

    /**
     * Permission callback. On a full grant it checks the box, stores FilesScan as true and
     * recomputes OdsType. If any permission is denied, only a toast is shown and the stored value
     * stays as it was.
     */
    private void onFilesPermissionResult(final String[] allPermissionRequested,
                                            final boolean[] grantResult,
                                            final String[] permissionDenied,
                                            final boolean[] permanentDenied) {
        if (PermissionUtils.allGranted(grantResult)) {
            filesScanPref.setChecked(true);
            final ConfigStore cs = ConfigStore.getInstance(getActivity());
            cs.setValue("SETTINGS", "FilesScan", Boolean.toString(true));
            updateOdsType();
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "show no permission toast.");
            }
            MessageToast.makeText(getActivity(), R.string.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the all-files token when PermissionHelper reports it is needed, and otherwise the
     * two external storage permissions.
     */
    private List<String> getRequiredPermissions() {
        List<String> requiredPermissions = new ArrayList<>();
        if (new PermissionHelper().needsAllFilesAccess()) {
            requiredPermissions.add("AllFilesAccess");

        } else {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return requiredPermissions;
    }

    /**
     * Derives OdsType from three flags. All three on gives 1, only package on gives 0, and any
     * other mix gives 2; for example, package and files on with message off gives 2.
     */
    protected void updateOdsType() {
        final boolean isPkgEnabled = settings.getBoolean("SETTINGS", "PackageScan", false);
        final boolean isMsgEnabled = settings.getBoolean("SETTINGS", "MessageScan", false);
        final boolean isMediaEnabled = settings.getBoolean("SETTINGS", "FilesScan", false);
        int odsType = 2;

        if ((isPkgEnabled == true) && (isMsgEnabled == true)
                && (isMediaEnabled == true)) {
            odsType = 1;
        } else if ((isPkgEnabled == true) && (isMsgEnabled == false)
                && (isMediaEnabled == false)) {
            odsType = 0;
        }

        settings.setValue("SETTINGS", "OdsType", Integer.toString(odsType));

    }

    /**
     * Enables or disables the editable rows. Of the entries, only index 0, the scheduled scan row,
     * is touched. Managed configuration is applied last and can only disable.
     */
    private void setEntriesEnabled(boolean en) {
        if (entries != null) {
            for (int i = 0; i < 1; ++i) {
                entries[i].entryPreference.setEnabled(en);
            }
        }

        if (oasSwitchPref != null) {
            oasSwitchPref.setEnabled(en);
        }
        if (packageScanPref != null) {
            packageScanPref.setEnabled(en);
        }
        if (messageScanPref != null) {
            messageScanPref.setEnabled(en);
        }
        if (pupScanPref != null) {
            pupScanPref.setEnabled(en);
        }
        if (filesScanPref != null) {
            filesScanPref.setEnabled(en);
        }
        if (actionSummaryPref != null) {
            actionSummaryPref.setEnabled(en);
        }
        if (cleanAppNotificationPref != null) {
            cleanAppNotificationPref.setEnabled(en);
        }
        disableAllIfManaged();
    }

    /**
     * The dialog itself is built by onCreateDialog for this id.
     */
    private void showOasOffDialog() {
        showDialog(DIALOG_QUERY_OAS_OFF);
    }

    /**
     * Handles the dialog answer. Keeping scanning on only clears oasTurningOff; the checkbox never
     * changed, because the change was refused. Turning off unchecks the master switch and stores
     * it as off. If the dialog came from the master switch, that is all. If it came from the last
     * scan type, that remaining type is stored as off too and OdsType is recomputed.
     */
    private void onOasOffDecision(boolean shouldTurnOn) {
        boolean bOasOn = shouldTurnOn;

        final FragmentActivity activity = getActivity();

        if ((bOasOn == false) && (activity != null)) {
            if (oasSwitchPref != null) {
                oasSwitchPref.setChecked(false);
            }
            turnOffOas();

            if (oasTurningOff) {
                oasTurningOff = false;
                return;
            }

            final boolean isPkgEnabled = settings.getBoolean("SETTINGS", "PackageScan", false);
            final boolean isMsgEnabled = settings.getBoolean("SETTINGS", "MessageScan", false);
            final boolean isMediaEnabled = settings.getBoolean("SETTINGS", "FilesScan", false);

            int enabledScanCount = 0;
            if (isPkgEnabled) {
                ++enabledScanCount;
            }
            if (isMsgEnabled) {
                ++enabledScanCount;
            }
            if (isMediaEnabled) {
                ++enabledScanCount;
            }

            // With exactly one type still on, that type is the one the user unchecked, so it is
            // switched off now. The flags are checked in the order package, message, files.
            if (enabledScanCount == 1) {
                if (isPkgEnabled) {
                    final ConfigStore cs = ConfigStore.getInstance(activity);
                    cs.setValue("SETTINGS", "PackageScan", Boolean.FALSE.toString());
                } else if (isMsgEnabled) {
                    final ConfigStore cs = ConfigStore.getInstance(activity);
                    cs.setValue("SETTINGS", "MessageScan", Boolean.FALSE.toString());
                } else if (isMediaEnabled) {
                    final ConfigStore cs = ConfigStore.getInstance(activity);
                    cs.setValue("SETTINGS", "FilesScan", Boolean.FALSE.toString());
                }
                updateOdsType();
            }
        } else {
            oasTurningOff = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final FragmentActivity activity = getActivity();
        if ((id == DIALOG_QUERY_OAS_OFF) && (activity != null)) {
            AlertDialogCompat.AlertDialogBuilder dlg = new AlertDialogCompat.AlertDialogBuilder(activity);
            dlg.setCancelable(false);
            dlg.setMessage(MessageFormatter.format(activity,
                    getString(R.string.vsm_query_oas_off_dialog_title),
                    getString(R.string.vsm_query_oas_off_dialog_msg)));
            dlg.setCanceledOnTouchOutside(false);
            dlg.setTheme(1);
            dlg.setPositiveButton(R.string.btn_let_on, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onOasOffDecision(true);
                            removeDialog(DIALOG_QUERY_OAS_OFF);
                        }
                    });
            dlg.setNegativeButton(R.string.btn_turn_off, 1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onOasOffDecision(false);
                            removeDialog(DIALOG_QUERY_OAS_OFF);
                            if (getActivity() != null) {
                                ReportSession session = new ReportSessionImpl(
                                        getActivity()
                                                .getApplicationContext());
                                boolean isReportingEnabled = session
                                        .isEnabled();
                                if (isReportingEnabled) {
                                    Report report = ReportFactory
                                            .createReport("event");
                                    report.putField(
                                            "event",
                                            "settings_security_real_time_scan_enabled");
                                    report.putField(
                                            "category",
                                            "Settings");
                                    report.putField(
                                            "action",
                                            "Real-Time Scan Disabled");
                                    report.putField(
                                            "feature",
                                            "General");
                                    report.putField(
                                            "screen",
                                            "Settings - Security Scan");
                                    report.putField("interactive",
                                            String.valueOf(true));
                                    report.putField("desired",
                                            String.valueOf(false));
                                    session.send(report);
                                }
                            }
                        }});
            Dialog d = dlg.build();
            d.setCanceledOnTouchOutside(false);
            return d;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Message scanning is unsupported when the customization feature flag is off. It is also
     * unsupported when the device lacks telephony and Build.MODEL is neither sdk nor google_sdk.
     */
    private boolean isMessageScanUnsupported() {
        Customization customization = Customization.getInstance(getActivity());
        if (!customization.isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN)) {
            return true;
        }

        DeviceCapabilities deviceCapabilities = DeviceCapabilities.getInstance(getActivity());
        if (!deviceCapabilities.hasTelephony() && !(Build.MODEL.equals("sdk")
                || Build.MODEL.equals("google_sdk"))) {
            return true;
        }

        return false;
    }

    @Override
    public void onStorageChanged(ConfigFile storage, String domain) {
        String target = "has_message_functionality";
        if (TextUtils.equals(domain, target)) {
            Logger.debug(TAG, "The storage of HAS_SMS_MMS_FUNCTIONALITY changed!");
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(refreshRunnable);
            }
        }
    }

    /**
     * Requires an attached activity; called from onCreate.
     */
    private void setScreenTitle(final String screenTitle) {
        getActivity().setTitle(screenTitle);
    }

    /**
     * Checks the files box only when FilesScan (default true) is stored and storage permission is
     * held. The stored value is not changed, so granting permission later shows the box checked
     * again.
     */
    private void refreshFilesScanState() {
        boolean value = settings.getBoolean("SETTINGS", "FilesScan", true);
        boolean storagePermission = hasStoragePermission();
        if (filesScanPref != null)
            filesScanPref.setChecked(value && storagePermission);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Value : " + value + " Storage Permission : " + hasStoragePermission());
        }
    }

    /**
     * Either all-files access or the write external storage permission counts as storage access.
     */
    private boolean hasStoragePermission() {
        return permissionHelper.hasAllFilesAccess() ||
                PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
