/*
 * Checks how the licence stored in the configuration decides whether the dark web scan counts as
 * the free basic one. One scan object is asked the same questions before and after licence info is
 * written to the config, and the tear-down resets that licence so each test starts with none.
 */
package com.zenrivio.activities.identity.delegate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DarkWebBasicScanTest {

    /** The licence and feature settings live in a shared config: put them back for the next test. */
    @After
    public void tearDown() {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        cm.setLicenseInfo(0, 0L, 0L, false);
        cm.setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "0");
    }

    @Test
    public void onlyUsersWithoutAPremiumLicenceGetTheFreeBasicScan() {
        Context context = RuntimeEnvironment.getApplication();
        DarkWebBasicScan scan = new DarkWebBasicScan(VerizonSettings.getInstance(context));
        assertTrue(scan.isBasicUser(context));
        assertTrue(scan.isBasicScan(context));
        assertTrue(scan.isFirstEnrollment(context));

        // With licence type 3 stored, the same scan object now answers no to both checks, so its
        // answers follow the licence at call time rather than when the scan was built.
        ConfigManager.getInstance(context).setLicenseInfo(3, Long.MAX_VALUE, 1000L, false);
        assertFalse(scan.isBasicUser(context));
        assertFalse(scan.isBasicScan(context));

        // Type 2 makes the basic scan available again; isBasicUser is not checked for this type.
        ConfigManager.getInstance(context).setLicenseInfo(2, Long.MAX_VALUE, 2000L, false);
        assertTrue(scan.isBasicScan(context));
    }
}
