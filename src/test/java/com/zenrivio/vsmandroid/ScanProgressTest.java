package com.zenrivio.vsmandroid;

import android.content.Context;
import android.widget.TextView;

import app.manager.VirusScanManager;
import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanProgressTest {
    private Context ctx;

    @Before
    public void licensedWithSignatures() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Framework.getInstance(ctx).waitUntilInitialized();
        SettingsStore.getInstance(ctx).setOnboardingShown(true);
        SettingsStore.getInstance(ctx).setOnboardingComplete(true);
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        assertTrue(VirusScanManager.getInstance(ctx).isEnabled());
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX));
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
    }

    private static void runUntil(ActivityController<ScanProgress> screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!screen.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theScreenScansTheAppsAndClosesWhenTheScanFinishes() throws Exception {
        ActivityController<ScanProgress> screen = Robolectric.buildActivity(ScanProgress.class).setup();
        runUntil(screen, 30000);

        assertTrue("the screen closes when the scan is done", screen.get().isFinishing());
        assertEquals(Collections.singletonList("app://com.example.bad"), ThreatManagerImpl.getInstance(ctx).getAllInfectedObjList());
        assertEquals("Android/Stealer", ThreatManagerImpl.getInstance(ctx).getThreat("app://com.example.bad").getName());
        String scanned = ((TextView) screen.get().findViewById(R.id.id_scan_file_scanned)).getText().toString();
        assertFalse("the counts were shown", scanned.isEmpty());
    }

    @Test
    public void cancelStopsTheScanAndClosesTheScreen() throws Exception {
        ActivityController<ScanProgress> screen = Robolectric.buildActivity(ScanProgress.class).setup();
        screen.get().findViewById(R.id.id_scan_progress_scan_cancel).performClick();

        assertTrue(screen.get().isFinishing());
        long end = System.currentTimeMillis() + 60000;
        while (ScanLauncher.getCurrentScan(ctx) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull("no scan runs any more", ScanLauncher.getCurrentScan(ctx));
    }
}
