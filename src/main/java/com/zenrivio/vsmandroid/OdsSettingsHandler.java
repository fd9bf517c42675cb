/*
 * Binds the on-demand scan's settings screen to the SETTINGS section of ConfigStore. The
 * constructor inflates the preference XML. refresh copies stored values into three check boxes and
 * two lists and attaches the shared change listener. handlePreferenceChange writes a changed value
 * back under its config key. The two tables pair each preference key with its config key, so
 * reading and writing use one mapping.
 */
package com.zenrivio.vsmandroid;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;

/**
 * The on-demand scan's settings: the scan type (OdsType) and what a scan covers (apps,
 * messages, files and where), kept under SETTINGS as the scan request reads them
 * (ConfigStore.getScanSettings).
 */
public class OdsSettingsHandler implements SettingsHandler {
    /**
     * Each row is {preference key, SETTINGS key}; refresh shows a switch as on when its key is
     * unset.
     */
    private static final String[][] SWITCHES = {
        {"pref_key_ods_package_scan", "PackageScan"},
        {"pref_key_ods_message_scan", "MessageScan"},
        {"pref_key_ods_files_scan", "FilesScan"},
    };
    /**
     * Same row layout as SWITCHES; these keys hold an integer shown through a list.
     */
    private static final String[][] LISTS = {
        {"pref_key_ods_type", "OdsType"},
        {"pref_key_ods_scan_path", "OdsScanPathIndex"},
    };

    private final SettingsBaseFragment fragment;
    private final Preference.OnPreferenceChangeListener listener;

    private OdsSettingsHandler(SettingsBaseFragment fragment, Preference.OnPreferenceChangeListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        fragment.addPreferencesFromResource(R.xml.vsm_settings_ods);
    }

    public static SettingsHandler create(SettingsBaseFragment fragment, Preference.OnPreferenceChangeListener listener) {
        return new OdsSettingsHandler(fragment, listener);
    }

    private ConfigStore config() {
        return ConfigStore.getInstance(fragment.getActivity());
    }

    public void refresh() {
        for (String[] s : SWITCHES) {
            CheckBoxPreference box = fragment.bindCheckBox(s[0], "SETTINGS", s[1], listener);
            if (box != null) {
                box.setChecked(config().getBoolean("SETTINGS", s[1], true));
            }
        }
        for (String[] l : LISTS) {
            ListPreference list = (ListPreference) fragment.findPreference(l[0]);
            if (list != null) {
                list.setOnPreferenceChangeListener(listener);
                // The stored integer is turned into text to match the list's entry values, default
                // 1; the summary is taken from getEntry, so it must come after setValue to show
                // the matching entry.
                list.setValue(Integer.toString(config().getInt("SETTINGS", l[1], 1)));
                list.setSummary(list.getEntry());
            }
        }
        // The scan-path list only applies when files are scanned, so it is disabled while
        // FilesScan is off; it reads the stored value, not the check box.
        Preference path = fragment.findPreference("pref_key_ods_scan_path");
        if (path != null) {
            path.setEnabled(config().getBoolean("SETTINGS", "FilesScan", true));
        }
    }

    @Override
    public boolean handlePreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        for (String[][] group : new String[][][] {SWITCHES, LISTS}) {
            for (String[] item : group) {
                if (item[0].equals(key)) {
                    // Values are stored as text: a check box passes a Boolean, giving "true" or
                    // "false", and a list passes its entry value, such as "1".
                    config().setValue("SETTINGS", item[1], newValue.toString());
                    return true;
                }
            }
        }
        // A key in neither table stores nothing and returns false.
        return false;
    }

    /** This screen opens no other screen: there is no result to take. */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
