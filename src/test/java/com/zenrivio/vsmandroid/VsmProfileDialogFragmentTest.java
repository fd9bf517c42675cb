package com.zenrivio.vsmandroid;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.vsm.VSMSettingsFragment;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.storage.PrefsReader;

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

@RunWith(RobolectricTestRunner.class)
public class VsmProfileDialogFragmentTest {

    /** The scan settings' profile row opens the picker; picking the security profile makes the scan a full one. */
    @Test
    public void theProfileRowPicksTheSecurityProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        PrefsReader.getInstance(app).transaction().putBoolean("enable_vsm_profile", true).commit();
        ConfigStore cs = ConfigStore.getInstance(app);
        cs.setValue("SETTINGS", "ScanProfile", "0");
        cs.setValue("SETTINGS", "OdsType", "0");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, QuaveVexIntents.EDIT_PREF + ".vsm")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        VSMSettingsFragment screen = (VSMSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.quavevex.suite.R.id.settingsVsm);
        EntryPreference row = (EntryPreference) screen.findPreference("pref_key_scan_profile_entry");
        assertFalse("a preset profile locks the scheduled scan", screen.findPreference("pref_key_oss_entry").isEnabled());
        row.onClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.vsm_scan_profile_full).performClick();
        for (int i = 0; i < 6000 && cs.getInt("SETTINGS", "ScanProfile", 0) != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cs.getInt("SETTINGS", "ScanProfile", 0));
        assertEquals(1, cs.getInt("SETTINGS", "OdsType", 0));
        assertFalse(picker.isShowing());
    }
}
