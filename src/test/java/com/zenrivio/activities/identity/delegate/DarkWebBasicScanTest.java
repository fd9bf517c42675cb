package com.zenrivio.activities.identity.delegate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DarkWebBasicScanTest {

    @Test
    public void onlyUsersWithoutAPremiumLicenceGetTheFreeBasicScan() {
        Context context = RuntimeEnvironment.getApplication();
        DarkWebBasicScan scan = new DarkWebBasicScan(VerizonSettings.getInstance(context));
        assertTrue(scan.isBasicUser(context));
        assertTrue(scan.isBasicScan(context));
        assertTrue(scan.isFirstEnrollment(context));

        ConfigManager.getInstance(context).setLicenseInfo(3, Long.MAX_VALUE, 1000L, false);
        assertFalse(scan.isBasicUser(context));
        assertFalse(scan.isBasicScan(context));

        ConfigManager.getInstance(context).setLicenseInfo(2, Long.MAX_VALUE, 2000L, false);
        assertTrue(scan.isBasicScan(context));
    }
}
