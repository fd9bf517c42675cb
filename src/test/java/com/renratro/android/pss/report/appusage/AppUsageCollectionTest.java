package com.renratro.android.pss.report.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.psscore.trackers.ActiveApplicationTrackerService;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppUsageCollectionTest
{
    private static final long WINDOW = 10 * 60 * 1000L;

    /**
     * Each switch of the active app credits the time since the last one to the app that was
     * active (idle time to none); a ten-minute window joins the report once the next one begins.
     */
    @Test
    public void usageIsAddedUpByTenMinuteWindow()
    {
        Application app = RuntimeEnvironment.getApplication();
        long start = 1000 * WINDOW;
        ServiceController<AppUsageDataCollectorService> collector = Robolectric.buildService(AppUsageDataCollectorService.class).create();
        switchTo(app, collector, "com.example.mail", start);
        switchTo(app, collector, "com.example.maps", start + 90_900);
        switchTo(app, collector, "IDLE", start + 150_000);
        switchTo(app, collector, "com.example.mail", start + 400_000);
        AppUsageDataCollectorService.AppUsageBinder binder = (AppUsageDataCollectorService.AppUsageBinder) collector.get().onBind(null);
        assertNull(binder.takeReport());

        switchTo(app, collector, "com.example.maps", start + WINDOW + 5_000);
        AppUsageReport report = (AppUsageReport) binder.takeReport();
        AppUsage usage = report.AppsUsageStatsByTimeWindow.get("1970-01-07 22:40:00.000");
        assertEquals(2, usage.AppUsageStatsByAppIdentifier.get("com.example.mail").TimesUsed);
        assertEquals(90 + 205, usage.AppUsageStatsByAppIdentifier.get("com.example.mail").UsageDurationInSecs);
        assertEquals(59, usage.AppUsageStatsByAppIdentifier.get("com.example.maps").UsageDurationInSecs);
        assertEquals(1, report.AppsUsageStatsByTimeWindow.size());
        assertNull(binder.takeReport());
    }

    /** While the screen is on, the tracker tells the collector of each new foreground app; screen off is idle. */
    @Test
    public void screenOnTracksTheForegroundApp()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent tracking = StartedServices.next(app, ActiveApplicationTrackerService.class);
        assertNotNull(tracking);
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.mail", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ServiceController<ActiveApplicationTrackerService> tracker = Robolectric.buildService(ActiveApplicationTrackerService.class, tracking).create();
        shadowOf(Looper.getMainLooper()).idle();
        tracker.destroy();
        List<Intent> told = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(AppUsageChangedReceiver.class.getName()))
                .collect(Collectors.toList());
        assertEquals(2, told.size());
        assertEquals("com.example.mail", told.get(0).getStringExtra("ActiveApplicationPackageName"));
        assertEquals(now - 1000, told.get(0).getLongExtra("ActiveApplicationChangedTime", 0));
        assertEquals("IDLE", told.get(1).getStringExtra("ActiveApplicationPackageName"));
    }

    private static void switchTo(Application app, ServiceController<AppUsageDataCollectorService> collector, String packageName, long time)
    {
        shadowOf(app).clearStartedServices();
        new AppUsageChangedReceiver().onReceive(app, new Intent()
                .putExtra("ActiveApplicationPackageName", packageName).putExtra("ActiveApplicationChangedTime", time));
        collector.get().onStartCommand(StartedServices.next(app, AppUsageDataCollectorService.class), 0, 1);
    }
}
