package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A manual scan that finds nothing ends on the scan summary, with the scan's counts. */
@RunWith(RobolectricTestRunner.class)
public class OdsSummaryTest {

    @Test
    public void aCleanScanEndsOnTheSummary() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Framework.getInstance(ctx).waitUntilInitialized();
        SettingsStore.getInstance(ctx).setOnboardingShown(true);
        SettingsStore.getInstance(ctx).setOnboardingComplete(true);
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX));
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        ActivityController<ScanProgress> scan = Robolectric.buildActivity(ScanProgress.class).setup();
        long end = System.currentTimeMillis() + 60000;
        while (!scan.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(scan.get().isFinishing());
        Intent opened = shadowOf(scan.get()).getNextStartedActivity();
        assertEquals(OdsSummary.class.getName(), opened.getComponent().getClassName());

        ActivityController<OdsSummary> summary = Robolectric.buildActivity(OdsSummary.class, opened).setup();
        end = System.currentTimeMillis() + 60000;
        TextView title = summary.get().findViewById(R.id.id_banner_title);
        while (!ctx.getString(R.string.vsm_str_scan_summary_title_safe).equals(title.getText().toString())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(ctx.getString(R.string.vsm_str_scan_summary_title_safe), title.getText().toString());
        String scanned = ((TextView) summary.get().findViewById(R.id.id_scan_file_scanned)).getText().toString();
        assertTrue("the scanned apps are counted: " + scanned, Long.parseLong(scanned) > 0);
        assertEquals("0", ((TextView) summary.get().findViewById(R.id.id_scan_file_deleted)).getText().toString());
    }
}
