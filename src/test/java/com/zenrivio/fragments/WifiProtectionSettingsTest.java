package com.zenrivio.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavevex.suite.R;
import com.zenrivio.android.mmssuite.SAComponent;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Wi-Fi protection toggle on the Wi-Fi security settings (settings.wp): on at once when the
 * permissions are there; off only through the dialog's turn-off button.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiProtectionSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Fragment find(FragmentManager fm, int id) {
        for (Fragment f : fm.getFragments()) {
            if (f.getId() == id) {
                return f;
            }
            Fragment child = find(f.getChildFragmentManager(), id);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void theToggleTurnsProtectionOnAndOffOnlyThroughTheDialog() {
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app).grantPermissions(SAComponent.getRequiredPermissions());
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, QuaveVexIntents.VIEW_WIFI_SECURITY_SETTINGS.toString())).setup();
        SettingsActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        VZWWifiSettingsFragment settings = (VZWWifiSettingsFragment) find(screen.getSupportFragmentManager(),
                R.id.wifiProtectionSettings);
        CheckBoxPreference toggle = (CheckBoxPreference) settings.findPreference("wifi_pref_protection_on_key");
        assertTrue(toggle.isEnabled());
        assertFalse(toggle.isChecked());
        ConfigFile wifi = (ConfigFile) WifiConfigProvider.getInstance(app);

        assertTrue(settings.onPreferenceChange(toggle, true));
        assertTrue(wifi.getBoolean("WiFiprotection", false));

        assertFalse(settings.onPreferenceChange(toggle, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.getBoolean("WiFiprotection", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wifi.getBoolean("WiFiprotection", true));
        assertFalse(toggle.isChecked());

        // Back from another screen, the toggle still follows the stored state.
        controller.pause().stop().restart().start().resume();
        wifi.edit().putBoolean("WiFiprotection", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
    }
}
