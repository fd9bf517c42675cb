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

import com.renratro.android.mts.R;
import com.renratro.android.mts.activity.HealthScanNotification;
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
        for (int i = 0; i < 100 && finished == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            finished = nextStarted(app, JSONUploaderService.class);
        }
        assertEquals("health_scan_finished", finished.getAction());
        // The apps found: the program itself and the one installed.
        assertEquals(2, AppManager.getInstance().getScannedAppCount());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        Robolectric.buildService(JSONUploaderService.class, finished).create().startCommand(0, 2);
        File queue = new File(app.getFilesDir(), "event_queue");
        for (int i = 0; i < 100 && (!queue.exists() || Files.readAllLines(queue.toPath()).size() < 2); i++)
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
