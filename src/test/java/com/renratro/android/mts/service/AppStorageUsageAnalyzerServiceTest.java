/*
 * Gives the package manager two packages with known sizes, one of them a system app, and runs the
 * storage scan service once. The test then waits for the single local broadcast carrying the
 * totals. The install helper registers each package with size stats so the service's size queries
 * have answers. The handler runs synchronously, and idling the main looper then delivers the
 * finish broadcast to the receiver.
 */
package com.renratro.android.mts.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.app.constants.Actions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStorageUsageAnalyzerServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with its size stats; FLAG_INSTALLED is always added to the given flags
     * so the package counts as installed.
     */
    private void install(String packageName, int flags, long codeSize, long dataSize)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.codeSize = codeSize;
        stats.dataSize = dataSize;
        // Adding the stats with the package is what answers the size query for it.
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /** Every installed package's size is asked for; the totals (all, system) come once all have answered. */
    @Test
    public void totalsComeWhenEveryPackageAnswered()
    {
        install("org.example.maps", 0, 1000, 500);
        install("org.example.dialer", ApplicationInfo.FLAG_SYSTEM, 300, 200);
        final List<String> totals = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // -1 stands for a missing extra; the two totals are joined as "total/system" so
                // one list entry holds both.
                totals.add(intent.getLongExtra("com.renratro.android.extra.intent.storage.scan.total", -1) + "/"
                        + intent.getLongExtra("com.renratro.android.extra.intent.storage.scan.system", -1));
            }
        }, new IntentFilter(Actions.STORAGE_SCAN_FINISHED));

        // Runs the service's handler on this thread, so the size requests are all made before the
        // next line.
        Robolectric.buildIntentService(AppStorageUsageAnalyzerService.class).handleIntent();
        // Idling delivers the local broadcast; a single entry shows the totals come once, after
        // the last package answered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, totals.size());
        String[] parts = totals.get(0).split("/");
        // Only the dialer carries FLAG_SYSTEM, so the system total is 300 + 200 = 500.
        assertEquals(500L, Long.parseLong(parts[1]));
        // Both packages give 1000 + 500 + 300 + 200 = 2000; the check is "at least" because
        // packages already present may add to the total.
        assertEquals(true, Long.parseLong(parts[0]) >= 2000L);
    }
}
