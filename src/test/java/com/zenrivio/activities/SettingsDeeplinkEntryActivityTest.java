package com.zenrivio.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragments.AppLoggingSupportSettingsFragment;
import com.zenrivio.fragments.VZWVSMSettingsFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.testing.Await;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.wifi.ui.WifiActionRecorder;
import com.zenrivio.wifi.util.WifiActionRecord;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message naming a settings screen opens it on the dashboard through the deep link screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDeeplinkEntryActivityTest {
    private Application app;

    @Before
    public void onboarded() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    /** The dashboard opened by the message hands on to the deep link screen, which shows the named settings. */
    private Object open(String screen) {
        Intent message = new Intent(app, DashboardActivity.class)
                .putExtra("TRIGGER", "MESSAGING").putExtra("SCREEN", screen);
        Robolectric.buildActivity(DashboardActivity.class, message).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsDeeplinkEntryActivity.class.getName(), next.getComponent().getClassName());
        SettingsDeeplinkEntryActivity entry = Robolectric.buildActivity(SettingsDeeplinkEntryActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void securitySettingsTurnRealTimeScanOffOnlyAfterAsking() {
        ConfigStore cs = ConfigStore.getInstance(app);
        cs.setValue("SETTINGS", "OasSwitch", "true");
        cs.setValue("SETTINGS", "PackageScan", "true");
        VZWVSMSettingsFragment screen = (VZWVSMSettingsFragment) open("settings_security");
        CheckBoxPreference oas = (CheckBoxPreference) screen.findPreference("pref_key_enable_oas_switch");
        assertTrue(oas.isChecked());

        assertFalse("the switch waits for the answer", screen.onPreferenceChange(oas, Boolean.FALSE));
        assertTrue(cs.getBoolean("SETTINGS", "OasSwitch", false));
        ((AlertDialogCompat) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cs.getBoolean("SETTINGS", "OasSwitch", true));
        assertFalse(oas.isChecked());
        assertTrue("the scan types stay as they were", cs.getBoolean("SETTINGS", "PackageScan", false));
    }

    @Test
    public void keepingWebSecurityOnLeavesItOn() {
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        VZWVSMSettingsFragment screen = (VZWVSMSettingsFragment) open("settings_security");
        SettingsStore.getInstance(app).setWebProtectionEnabled(true, on -> { });
        CheckBoxPreference web = (CheckBoxPreference) screen.findPreference("sa_pref_protection_on_key");

        assertFalse("the switch waits for the answer", screen.onPreferenceChange(web, Boolean.FALSE));
        ((AlertDialogCompat) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsStore.getInstance(app).isWebProtectionEnabled());
    }

    @Test
    public void supportSettingsStartLoggingAndUntickWhenItStops() throws InterruptedException {
        AppLoggingSupportSettingsFragment screen = (AppLoggingSupportSettingsFragment) open("settings_support");
        CheckBoxPreference logging = (CheckBoxPreference) screen.findPreference("app_settings_pref_key");
        assertFalse(logging.isChecked());

        assertTrue(screen.onPreferenceChange(logging, Boolean.TRUE));
        logging.setChecked(true);
        assertTrue(SettingsStore.getInstance(app).isAppLoggingEnabled());
        Intent start = QuaveVexIntents.DEBUG_LOGGING_START.getIntentObj(app);
        boolean sent = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent |= start.getAction().equals(broadcast.getAction());
        }
        assertTrue(sent);

        // The receiver stops the logging on a background thread; the screen hears it on the UI thread.
        app.sendBroadcast(QuaveVexIntents.DEBUG_LOGGING_STOP.getIntentObj(app));
        for (long end = System.currentTimeMillis() + 60000; logging.isChecked() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(logging.isChecked());
        assertFalse(SettingsStore.getInstance(app).isAppLoggingEnabled());
    }

    @Test
    public void closedSecuritySettingsIgnoreLaterWifiRecords() {
        VZWVSMSettingsFragment screen = (VZWVSMSettingsFragment) open("settings_security");
        screen.getParentFragmentManager().beginTransaction().remove(screen).commitNow();
        WifiActionRecord record = new WifiActionRecord();
        record.ssid = "CafeFree";
        WifiActionRecorder.getInstance(app).save(record);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closedSupportSettingsAreToldNothingWhenLoggingStops() throws InterruptedException {
        AppLoggingSupportSettingsFragment screen = (AppLoggingSupportSettingsFragment) open("settings_support");
        CheckBoxPreference logging = (CheckBoxPreference) screen.findPreference("app_settings_pref_key");
        screen.onPreferenceChange(logging, Boolean.TRUE);
        logging.setChecked(true);
        screen.getParentFragmentManager().beginTransaction().remove(screen).commitNow();

        app.sendBroadcast(QuaveVexIntents.DEBUG_LOGGING_STOP.getIntentObj(app));
        Await.until(() -> !SettingsStore.getInstance(app).isAppLoggingEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the closed screen is left as it was", logging.isChecked());
    }

    @Test
    public void closedSecuritySettingsAreLetGo() {
        VZWVSMSettingsFragment screen = (VZWVSMSettingsFragment) open("settings_security");
        screen.getParentFragmentManager().beginTransaction().remove(screen).commitNow();
        WeakReference<Object> closed = new WeakReference<>(screen);
        screen = null;
        for (int i = 0; closed.get() != null && i < 20; i++) {
            System.gc();
        }
        assertNull("nothing keeps the closed screen", closed.get());
    }
}
