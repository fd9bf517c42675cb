package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SASettingsWIFIFragmentTest {

    @Test
    public void theWifiToggleFollowsTheLicenceAndTurningItOffAsksFirst() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SASettingsWIFIFragment unlicensed = open(activity);
        assertFalse(unlicensed.findPreference("wifi_pref_protection_on_key").isEnabled());

        ConfigManager.getInstance(activity).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(activity.getApplication()).grantPermissions(SAComponent.getRequiredPermissions());
        SASettingsWIFIFragment settings = open(activity);
        CheckBoxPreference toggle = (CheckBoxPreference) settings.findPreference("wifi_pref_protection_on_key");
        assertNotNull(toggle);
        AppFramework.getInstance(activity).waitUntilInitialized();
        WifiHelper.getInstance(activity).setScanObserver(reputation -> { });
        assertTrue(toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, true));
        SettingsStorage wifi = WifiConfigProvider.getInstance(activity);
        assertTrue(wifi.getBoolean("WiFiprotection", false));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(ArpTableMonitor.getInstance(activity).getMonitorEnabled());

        // off is refused until the dialog's turn-off button; its keep-on button leaves the protection running
        assertFalse(toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, false));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.btn_let_on)).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(ArpTableMonitor.getInstance(activity).getMonitorEnabled());
        assertFalse(toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, false));
        assertTrue(wifi.getBoolean("WiFiprotection", false));
        Dialog ask = ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), activity.getString(R.string.btn_turn_off)).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(wifi.getBoolean("WiFiprotection", true));
        assertFalse(toggle.isChecked());
        assertFalse(ArpTableMonitor.getInstance(activity).getMonitorEnabled());
    }

    @Test
    public void theAutoSettingsToggleStoresTheProtectionAndShowsItOnlyWithThePermissions() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WiFiAutoSettingsFragment auto = new WiFiAutoSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, auto).commitNow();
        CheckBoxPreference toggle = (CheckBoxPreference) auto.findPreference("wifi_pref_protection_settings_key");
        SettingsStorage wifi = WifiConfigProvider.getInstance(activity);
        shadowOf(activity.getApplication()).grantPermissions(SAComponent.getRequiredPermissions());
        assertTrue(toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, true));
        assertTrue(wifi.getBoolean("WiFiprotection", false));
        auto.onResume();
        assertTrue(toggle.isChecked());

        shadowOf(activity.getApplication()).denyPermissions(SAComponent.getRequiredPermissions());
        auto.onResume();
        assertFalse(toggle.isChecked());
        assertTrue(toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, false));
        assertFalse(wifi.getBoolean("WiFiprotection", true));
    }

    private static SASettingsWIFIFragment open(FragmentActivity activity) {
        SASettingsWIFIFragment settings = new SASettingsWIFIFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settings).commitNow();
        return settings;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
