package com.renratro.android.mts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.renratro.android.mts.R;
import com.renratro.android.mts.activity.HealthScanMultiProgressActivity;
import com.renratro.android.mts.activity.HealthScanNotification;
import com.renratro.android.mts.activity.PerformanceDetailsActivity;
import com.renratro.android.mts.activity.ScanResultsActivity;
import com.renratro.android.mts.activity.StorageDetailsActivity;
import com.renratro.android.mts.apps.AppManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthScanServiceTest
{
    /**
     * A server's scan request, accepted on the scan question, runs the scan (battery, apps, storage) with the scan notification up,
     * then hands the finish to the uploader, which queues the apps found and the scan's end for the
     * server under the request's action id.
     */
    @Test
    public void serverScanQueuesFindingsForTheServer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "org.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app.getPackageManager()).installPackage(maps);

        Intent ask = new Intent(app, HealthScanNotification.class).putExtra("action_id", "a17").putExtra("is_server_scan", true);
        HealthScanNotification question = Robolectric.buildActivity(HealthScanNotification.class, ask).setup().get();
        question.findViewById(R.id.health_scan_ok_button).performClick();
        assertTrue(question.isFinishing());
        Intent start = nextStarted(app, HealthScanService.class);
        Robolectric.buildService(HealthScanService.class, start).create().startCommand(0, 1);
        Intent finished = null;
        for (int i = 0; i < 1200 && finished == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            finished = nextStarted(app, JSONUploaderService.class);
        }
        assertEquals("health_scan_finished", finished.getAction());
        // The apps found: the program itself and the one installed.
        assertEquals(2, AppManager.getInstance().getScannedAppCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 1200 && shadowOf(notifications).size() == 0; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(notifications).size());

        Robolectric.buildService(JSONUploaderService.class, finished).create().startCommand(0, 2);
        File queue = new File(app.getFilesDir(), "event_queue");
        for (int i = 0; i < 1200 && (!queue.exists() || Files.readAllLines(queue.toPath()).size() < 2); i++)
        {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, events.size());
        JSONObject snapshot = new JSONObject(events.get(0).split("\t", 2)[1]);
        assertEquals("resourceUsageSnapshot", snapshot.getString("type"));
        assertEquals("a17", snapshot.getString("actionId"));
        assertTrue(snapshot.getString("content").contains("org.example.maps"));
        assertTrue(events.get(1).startsWith("scanFinished\t"));
    }

    /**
     * The progress screen starts the scan, follows it row by row and, once the scan ends, gives way to
     * the results screen, which shows the battery, memory and storage findings and opens the storage
     * and performance details on the apps scanned.
     */
    @Test
    public void progressScreenEndsOnTheResults() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);
        Intent open = new Intent(app, HealthScanMultiProgressActivity.class).putExtra("action_id", "a18");
        HealthScanMultiProgressActivity progress = Robolectric.buildActivity(HealthScanMultiProgressActivity.class, open).setup().get();
        Intent start = nextStarted(app, HealthScanService.class);
        assertEquals("a18", start.getStringExtra("action_id"));
        Robolectric.buildService(HealthScanService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 1200 && !progress.isFinishing(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(progress.isFinishing());
        assertEquals(app.getString(R.string.health_scan_multi_scan_complete),
                text(progress.findViewById(R.id.health_scan_storage_row), R.id.scan_progress_status));
        Intent results = shadowOf(progress).getNextStartedActivity();
        assertEquals(ScanResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("a18", results.getStringExtra("action_id"));

        ScanResultsActivity screen = Robolectric.buildActivity(ScanResultsActivity.class, results).setup().get();
        assertTrue(!screen.isFinishing());
        assertTrue(text(screen.findViewById(R.id.health_scan_battery_layout), R.id.scan_usage).length() > 0);
        assertTrue(text(screen.findViewById(R.id.health_scan_memory_layout), R.id.scan_usage).length() > 0);
        assertTrue(text(screen.findViewById(R.id.health_scan_device_storage_layout), R.id.additional_text_1).length() > 0);

        // The storage row opens the storage details on the device's storage, listing the apps scanned.
        screen.findViewById(R.id.health_scan_device_storage_layout).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(StorageDetailsActivity.class.getName(), details.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<StorageDetailsActivity> storageScreen =
                Robolectric.buildActivity(StorageDetailsActivity.class, details).setup();
        android.widget.ListView stored = (android.widget.ListView) ((android.widget.TabHost) storageScreen.get()
                .findViewById(R.id.healthscan_tabhost)).getCurrentView().findViewById(android.R.id.list);
        assertEquals(AppManager.getInstance().getScannedAppCount(), stored.getAdapter().getCount());
        // Its uninstall button asks the system to remove the app; back on the screen, an app gone is
        // reported to the uploader as removed.
        for (int i = 0; i < stored.getAdapter().getCount(); i++)
        {
            if ("org.example.notes".equals(((com.renratro.android.mts.apps.AppInfo) stored.getAdapter().getItem(i)).packageName))
            {
                stored.getAdapter().getView(i, null, stored).findViewById(R.id.storage_capacity_uninstall).performClick();
            }
        }
        assertEquals(Intent.ACTION_DELETE, shadowOf(storageScreen.get()).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).removePackage("org.example.notes");
        shadowOf(app).clearStartedServices();
        storageScreen.pause().resume();
        Intent removed = nextStarted(app, JSONUploaderService.class);
        assertEquals("applicationUninstall", removed.getAction());
        assertEquals("org.example.notes", removed.getStringExtra("pkg"));
        assertEquals("a18", removed.getStringExtra("action_id"));

        // The performance details list every app scanned.
        screen.findViewById(R.id.scan_results_view_performance_details_button).performClick();
        Intent all = shadowOf(screen).getNextStartedActivity();
        PerformanceDetailsActivity performance = Robolectric.buildActivity(PerformanceDetailsActivity.class, all).setup().get();
        android.widget.ListView apps = (android.widget.ListView) performance.findViewById(android.R.id.list);
        assertEquals(AppManager.getInstance().getScannedAppCount(), apps.getAdapter().getCount());
        android.view.View row = apps.getAdapter().getView(0, null, apps);
        assertTrue(text(row, R.id.battery_usage_text).length() > 0);
    }

    /**
     * The other scan question: OK starts the scan with the request's extras, Cancel opens the home
     * screen and starts none.
     */
    @Test
    public void otherQuestionStartsOrGoesHome()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent ask = new Intent(app, com.renratro.android.common.ui.mts.HealthScanNotification.class)
                .putExtra("action_id", "a19").putExtra("is_server_scan", true);
        com.renratro.android.common.ui.mts.HealthScanNotification question = Robolectric.buildActivity(
                com.renratro.android.common.ui.mts.HealthScanNotification.class, ask).setup().get();
        question.findViewById(R.id.health_scan_ok_button).performClick();
        Intent start = nextStarted(app, HealthScanService.class);
        assertEquals("a19", start.getStringExtra("action_id"));
        assertTrue(start.getBooleanExtra("is_server_scan", false));

        question = Robolectric.buildActivity(com.renratro.android.common.ui.mts.HealthScanNotification.class, ask).setup().get();
        question.findViewById(R.id.health_scan_cancel_button).performClick();
        assertTrue(question.isFinishing());
        assertTrue(shadowOf(question).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(null, nextStarted(app, HealthScanService.class));
    }

    private static String text(android.view.View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(Application app, Class<?> service)
    {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName()))
            {
                return next;
            }
        }
        return null;
    }
}
