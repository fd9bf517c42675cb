/*
 * Shows three auto-scan checkboxes and keeps them in step with ConfigStore. onResume copies
 * OasSwitch, OssSwitch and OsuSwitch (each defaulting to true) into the boxes and registers this
 * fragment as their change listener; onPreferenceChange writes a toggled box back. The Oss and Osu
 * toggles also rewrite their schedule policy's interval from the saved last interval.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;

public class VSMAutoScanPrefFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to load the XML is swallowed and leaves the screen without these preferences;
        // syncSwitches then finds none and does nothing.
        try {
            addPreferencesFromResource(R.xml.vsm_settings_autoscan_popup);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncSwitches();
    }

    private void syncSwitches() {
        // Each box is optional: a key missing from the loaded XML is skipped.
        CheckBoxPreference pP = (CheckBoxPreference) findPreference("pref_key_oas_entry");
        if (pP != null) {
            boolean enable = ConfigStore.getInstance(getActivity()).getBoolean("SETTINGS", "OasSwitch", true);
            pP.setChecked(enable);
            pP.setOnPreferenceChangeListener(this);
        }

        pP = (CheckBoxPreference) findPreference("pref_key_oss_entry");
        if (pP != null) {
            boolean enable = ConfigStore.getInstance(getActivity()).getBoolean("SETTINGS", "OssSwitch", true);
            pP.setChecked(enable);
            pP.setOnPreferenceChangeListener(this);
        }

        pP = (CheckBoxPreference) findPreference("pref_key_osu_entry");
        if (pP != null) {
            boolean enable = ConfigStore.getInstance(getActivity()).getBoolean("SETTINGS", "OsuSwitch", true);
            pP.setChecked(enable);
            pP.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the checkbox keep its new state. CheckBoxPreference passes a
        // Boolean, which the casts rely on. Keys other than these three are accepted without
        // storing anything.
        Context context = getActivity().getApplicationContext();
        if (context != null) {
            String key = preference.getKey();
            if ("pref_key_oas_entry".equals(key)) {
                setOasEnabled(context, (Boolean)newValue);
            } else if ("pref_key_oss_entry".equals(key)) {
                setOssEnabled(context, (Boolean)newValue);
            } else if ("pref_key_osu_entry".equals(key)) {
                setOsuEnabled(context, (Boolean)newValue);
            }
        }
        return true;
    }

    private void setOasEnabled(Context context, Boolean enabled) {
        ConfigStore.getInstance(context).setValue("SETTINGS", "OasSwitch", enabled.toString());
        // Only the OAS toggle broadcasts a settings change, with code 212.
        SettingsBaseFragment.notifySettingChanged(context, 212);
    }

    private void setOssEnabled(Context context, Boolean enabled) {
        ConfigStore cs = ConfigStore.getInstance(context);
        cs.setValue("SETTINGS", "OssSwitch", enabled.toString());

        // The interval is reset from OssIntervalLast (2 if unset) and saved, whether the switch
        // was turned on or off.
        ConfigStore.SchedulePolicy hourPolicy = ConfigStore.getInstance(context).getOssPolicy();
        hourPolicy.interval = cs.getInt("SETTINGS", "OssIntervalLast", 2);
        cs.setOssPolicy(hourPolicy);
    }

    private void setOsuEnabled(Context context, Boolean enabled) {
        ConfigStore cs = ConfigStore.getInstance(context);
        cs.setValue("SETTINGS", "OsuSwitch", enabled.toString());

        ConfigStore.SchedulePolicy hourPolicy = cs.getOsuPolicy();
        hourPolicy.interval = cs.getInt("SETTINGS", "OsuIntervalLast", 2);
        cs.setOsuPolicy(hourPolicy);
    }
}
