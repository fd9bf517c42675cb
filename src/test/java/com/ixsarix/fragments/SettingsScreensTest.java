package com.ixsarix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.SettingsActivity;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens of this part, each opened by the settings action ending in its name. The
 * backup settings: the main switch turns the automatic backup on (which the daily task reads); the
 * last data type cannot be unticked, the question offered instead turns the backup off; the Wi-Fi
 * row makes backups wait for Wi-Fi. The lock settings: the rows store the lock's options. The general settings: the PIN row opens the
 * PIN creation, or its change once a PIN is set; an invalid email is not taken.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() {
        com.zenrivio.registration.storage.RegistrationStorage.getInstance(app).setEulaAccepted(true);
        com.zenrivio.wsstorage.SettingsStore.getInstance(app).setOnboardingShown(true);
        com.zenrivio.wsstorage.SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    private void tap(com.zenrivio.fragment.toolkit.PreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Preference
                    && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSwitchTurnsAutomaticBackupOnAndTheLastTypeLeftOffersToTurnItOff() {
        com.zenrivio.wsstorage.ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        shadowOf(app).grantPermissions(BackupManager.getRequiredPermissions(app));
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, QuaveVexIntents.EDIT_PREF_AUTOBACKUP.toString())).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        BackupSettingsFragment fragment = (BackupSettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("settingsBackup");
        assertFalse(fragment.isHidden());
        DataStorage storage = DataStorage.getInstance(app);
        assertFalse(storage.isAutoBackupEnabled());

        tap(fragment, "pref_auto_backup_enabled_key");
        assertTrue(storage.isAutoBackupEnabled());

        tap(fragment, "pref_auto_backup_call_logs_key");
        tap(fragment, "pref_auto_backup_contacts_key");
        tap(fragment, "pref_auto_backup_sms_key");
        assertTrue(((CheckBoxPreference) fragment.findPreference("pref_auto_backup_sms_key")).isChecked());
        ((AlertDialogCompat) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(storage.isAutoBackupEnabled());

        tap(fragment, "pref_wifi_key");
        assertTrue(storage.requiresUnmeteredNetwork());
    }

    @Test
    public void theLockSettingsStoreTheAlarmTheSimLockAndTheLockMessage() {
        com.zenrivio.wsstorage.ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, QuaveVexIntents.VIEW_LOCK_SETTINGS.toString())).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        LockSettingsFragment fragment = (LockSettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("settingsLock");
        assertFalse(fragment.isHidden());
        DataStorage storage = DataStorage.getInstance(app);

        tap(fragment, "pref_alarm_key");
        assertTrue(storage.isAlarmEnabled());
        tap(fragment, "pref_airplane_lock_key");
        assertTrue(storage.isAirplaneLock());
        android.preference.EditTextPreference message = (android.preference.EditTextPreference) fragment.findPreference("pref_lock_msg_key");
        assertTrue(message.getOnPreferenceChangeListener().onPreferenceChange(message, "Call 555 0100"));
        assertEquals("Call 555 0100", storage.getLockMessage());
        assertFalse(message.getOnPreferenceChangeListener().onPreferenceChange(message, ""));
    }

    @Test
    public void theGeneralSettingsPinRowCreatesOrChangesThePinAndAnInvalidEmailIsRefused() {
        com.zenrivio.wsstorage.ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, QuaveVexIntents.EDIT_PREF.toString() + ".general")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("settingsGeneral");
        assertFalse(fragment.isHidden());

        tap(fragment, "pref_change_pin_key");
        assertEquals(QuaveVexIntents.SHOW_CREATE_PIN.toString(), shadowOf(screen).getNextStartedActivity().getAction());
        com.zenrivio.wsstorage.SettingsStore.getInstance(app).putString("pin_hash", com.zenrivio.encryptionv1.HashUtils.hash("123456"));
        tap(fragment, "pref_change_pin_key");
        assertEquals(QuaveVexIntents.CHANGE_PIN.toString(), shadowOf(screen).getNextStartedActivity().getAction());
        Preference email = new Preference(app);
        email.setKey("pref_edit_email_key");
        assertFalse(fragment.onPreferenceChange(email, "ann@"));
        assertEquals("", DataStorage.getInstance(app).getUserEmail());
    }
}
