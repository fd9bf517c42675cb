package com.renratro.android.verizon.vmsp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.content.Intent;

import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest
{
    /** A licensed manual scan runs through the device scan manager to its end and the result is told. */
    @Test
    public void manualScanRunsToItsResult() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(app);
        prefs.setLastDefinitionUpdate(System.currentTimeMillis());
        Framework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setLicenseInfo(1, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();

        Intent intent = ScanService.startScan(app, 1);
        ServiceController<ScanService> controller = Robolectric.buildService(ScanService.class, intent).create();
        controller.startCommand(0, 1);
        assertTrue(prefs.isScanEnabled());
        for (int i = 0; i < 1200 && prefs.getStatusType() != 1; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, prefs.getStatusType());
        assertEquals(1, prefs.getScanStartedCount());
        controller.destroy();
        assertFalse(prefs.isScanEnabled());
        assertTrue(prefs.isStatusNotified());
        assertNull(ScanService.scanIntent);
    }

    /** A scheduled scan (type 2) on a low, unplugged battery is stopped before it starts, and told. */
    @Test
    public void scheduledScanOnLowBatteryStopsAndTells()
    {
        Application app = RuntimeEnvironment.getApplication();
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Intent intent = new Intent(app, ScanService.class).putExtra(ScanService.SCAN_TYPE, 2);
        Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1);
        assertFalse(prefs.isScanEnabled());
        assertEquals(0, prefs.getScanStartedCount());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Scan stopped", Shadows.shadowOf(nm).getNotification(-1162163510)
                .extras.getString("android.title"));
    }
}
