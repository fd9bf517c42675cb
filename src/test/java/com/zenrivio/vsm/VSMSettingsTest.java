package com.zenrivio.vsm;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.vsm.config.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The security scan settings: they show the stored choices, and the last scan type goes off only with real-time scan. */
@RunWith(RobolectricTestRunner.class)
public class VSMSettingsTest {

    @Test
    public void turningOffTheLastScanTypeAsksAndTurnsOffRealTimeScan() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        ConfigStore cs = ConfigStore.getInstance(app);
        cs.setValue("SETTINGS", "OasSwitch", "true");
        cs.setValue("SETTINGS", "PackageScan", "true");
        cs.setValue("SETTINGS", "MessageScan", "false");
        cs.setValue("SETTINGS", "FilesScan", "false");
        cs.setValue("SETTINGS", "OssSwitch", "true");
        cs.setValue("SETTINGS", "OssInterval", "1");
        // The settings screen opens the scan settings by its action's last word, as the summary card's link asks.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, QuaveVexIntents.EDIT_PREF + ".vsm")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        VSMSettingsFragment screen = (VSMSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.quavevex.suite.R.id.settingsVsm);
        assertFalse(screen.isHidden());
        assertTrue(screen.getListView().getChildCount() > 0);
        CheckBoxPreference oas = (CheckBoxPreference) screen.findPreference("pref_key_enable_oas_switch");
        CheckBoxPreference apps = (CheckBoxPreference) screen.findPreference("pref_key_enable_package_scan");
        assertTrue(oas.isChecked());
        assertTrue(apps.isChecked());
        // no scan action stored: the box shows the default, checked, after the resume's refresh too
        assertTrue(((CheckBoxPreference) screen.findPreference("pref_key_action_summary")).isChecked());
        assertTrue(screen.findPreference("pref_key_oss_entry").getSummary().toString().contains("Daily at"));

        assertFalse("the switch waits for the answer", screen.onPreferenceChange(apps, Boolean.FALSE));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialogCompat) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cs.getBoolean("SETTINGS", "OasSwitch", true));
        assertFalse(cs.getBoolean("SETTINGS", "PackageScan", true));
        assertEquals(2, cs.getInt("SETTINGS", "OdsType", -1));
        assertFalse(oas.isChecked());
    }
}
