/*
 * Shows APAutoScanSettingsFragment in a bare activity and checks that its real-time scan box
 * starts checked, with ap_auto_scan already stored as true. Turning the box off through its change
 * listener must update the privacy config, the manager and the settings store. A freshly opened
 * screen then shows the stored choice.
 */
package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.CheckBoxPreference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APAutoScanSettingsFragmentTest {

    /**
     * Each call builds a new activity and fragment; commitNow ensures the preference exists before
     * it is looked up.
     */
    private CheckBoxPreference open() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        APAutoScanSettingsFragment fragment = new APAutoScanSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return (CheckBoxPreference) fragment.findPreference("ap_pref_key_realtimescan");
    }

    @Test
    public void theAutoScanSwitchShowsAndStoresTheRealtimeScanChoice() {
        Context context = RuntimeEnvironment.getApplication();
        // Never chosen: on, as the settings migration assumes.
        CheckBoxPreference box = open();
        assertTrue(box.isChecked());
        // The false default shows the true value was actually written to the store.
        assertTrue(SettingsStore.getInstance(context).getBoolean("ap_auto_scan", false));

        // Calls the listener directly rather than clicking, so the stores are checked, not this
        // box's own state.
        box.getOnPreferenceChangeListener().onPreferenceChange(box, Boolean.FALSE);
        assertFalse(AppPrivacyConfig.getInstance(context).isRealtimeScanEnabled());
        assertFalse(AppPrivacyManager.getInstance(context).isAutoScanEnabled());
        assertFalse(SettingsStore.getInstance(context).getBoolean("ap_auto_scan", true));
        // Opened again, the screen shows the stored choice.
        assertFalse(open().isChecked());
    }
}
