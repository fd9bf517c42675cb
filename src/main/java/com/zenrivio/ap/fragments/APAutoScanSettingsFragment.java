/*
 * Shows a preference screen, loaded from XML, whose one checkbox toggles privacy auto-scan. The
 * checkbox starts from the app privacy manager's value, that value is copied into the settings
 * store, and each later change is written to both.
 */
package com.zenrivio.ap.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.wsstorage.SettingsStore;

public class APAutoScanSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    
    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        try {
            addPreferencesFromResource(R.xml.preference_ap_popup);
            
            // Realtime scan
            CheckBoxPreference autoscan = (CheckBoxPreference) findPreference("ap_pref_key_realtimescan");
            boolean enable = AppPrivacyManager.getInstance(getActivity()).isAutoScanEnabled();
            autoscan.setChecked(enable);
            
            // Copies the manager's value into the store every time the screen is built, so the
            // store follows the manager even if the two had drifted apart.
            SettingsStore store = SettingsStore.getInstance(getActivity().getApplicationContext());
            store.setAPAutoScanEnabled(enable);
            
            autoscan.setOnPreferenceChangeListener(this);
            
        } catch (Exception e) {
            Logger.warn("APAutoScanSettingsFragment", "onCreatePreferences failed!", e);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        FragmentActivity act = getActivity();
        // When detached, nothing is written, but the change is still accepted below.
        if (act != null) {
            AppPrivacyManager.getInstance(act).setAutoScanEnabled((Boolean) newValue);
            SettingsStore store = SettingsStore.getInstance(getActivity().getApplicationContext());
            store.setAPAutoScanEnabled((Boolean) newValue);
        }
        // Returning true lets the checkbox keep the new value.
        return true;
    }
}
