package com.zenrivio.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.vsm.config.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each status is 2 while its feature is not enabled, else 1 (on) or 0 (off) by its setting; only
 * the scan settings' exact keys count as status settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusUtilsTest {

    @After
    public void tearDown() {
        OverallStatusComponent.saEnabled = false;
        OverallStatusComponent.vsmEnabled = false;
    }

    @Test
    public void statusIsTwoUntilTheFeatureIsEnabledThenItsSetting() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigStore config = ConfigStore.getInstance(app);
        assertEquals(2, StatusUtils.getProtectionStatus(app));
        assertEquals(2, StatusUtils.getOasStatus(app, null));

        OverallStatusComponent.saEnabled = true;
        OverallStatusComponent.vsmEnabled = true;
        assertEquals(0, StatusUtils.getProtectionStatus(app));     // protection never set: off
        assertEquals(1, StatusUtils.getOasStatus(app, config));    // real-time scan never set: on
        SAStorageAgent.getSettingsStorage(app).edit().putBoolean("protection", true).commit();
        config.setValue("SETTINGS", "OasSwitch", "false");
        assertEquals(1, StatusUtils.getProtectionStatus(app));
        assertEquals(0, StatusUtils.getOasStatus(app, config));
    }

    @Test
    public void onlyTheExactScanSettingKeysAreStatusSettings() {
        assertTrue(StatusUtils.isKnownSettingKey("OasSwitch"));
        assertTrue(StatusUtils.isKnownSettingKey("OsuInterval"));
        assertFalse(StatusUtils.isKnownSettingKey("oasswitch"));
        assertFalse(StatusUtils.isKnownSettingKey("OdsType"));
        assertFalse(StatusUtils.isKnownSettingKey(null));
    }
}
