/*
 * Queues stop requests with enqueueAction2 and answers the screens they open. It reads the reports
 * sent to JSONUploaderService from the recorded service starts. Only one screen starts at first;
 * the next queued request is started by the finishing screen. A package the scan did not find
 * finishes its screen during creation and is reported as failed.
 */
package com.renratro.android.mts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.service.JSONUploaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopAppActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a package with the given label so the AppManager scan can find it.
     */
    private void install(String packageName, String label)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next report handed to the uploader: its action, package, action id and failure type. */
    private String nextReport()
    {
        // Other service starts are skipped. Each call consumes the recorded starts it reads, so
        // successive calls return reports in order, and null once none are left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            if (next.getComponent() != null && JSONUploaderService.class.getName().equals(next.getComponent().getClassName()))
            {
                return next.getAction() + " " + next.getStringExtra("pkg") + " " + next.getStringExtra("action_id")
                        + " " + next.getStringExtra("failure_type");
            }
        }
        return null;
    }

    /**
     * The server's stop requests are asked one at a time: a confirmed stop goes to the uploader to be
     * carried out, the queued next request then shows, and a cancel or an app the scan did not find
     * is reported back.
     */
    @Test
    public void stopRequestsAreAskedOneAtATime()
    {
        install("org.example.maps", "Maps");
        install("org.example.notes", "Notes");
        // The scan runs after installing, so maps and notes are known and the later gone package
        // is not.
        AppManager.getInstance().scan(app);
        shadowOf(app).clearStartedServices();

        StopAppActivity.enqueueAction2(app, "org.example.maps", "a7");
        StopAppActivity.enqueueAction2(app, "org.example.notes", "a8");
        Intent first = shadowOf(app).getNextStartedActivity();
        // The second request is only queued; no second start may be recorded yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        StopAppActivity maps = Robolectric.buildActivity(StopAppActivity.class, first).setup().get();
        assertTrue(((TextView) maps.findViewById(R.id.package_text_view)).getText().toString().contains("Maps"));
        maps.findViewById(R.id.stop_ok_button).performClick();
        assertTrue(maps.isFinishing());
        // A confirmed stop is reported as applicationStop with no failure type.
        assertEquals("applicationStop org.example.maps a7 null", nextReport());

        // The maps screen starts the queued request as it finishes, so that start is recorded on
        // the maps activity's shadow.
        Intent second = shadowOf(maps).getNextStartedActivity();
        StopAppActivity notes = Robolectric.buildActivity(StopAppActivity.class, second).setup().get();
        notes.findViewById(R.id.stop_cancel_button).performClick();
        assertEquals("appFailedToUninstall org.example.notes a8 canceled", nextReport());

        StopAppActivity.enqueueAction2(app, "org.example.gone", "a9");
        // Only create() runs, because for an unknown package the screen must already be finishing
        // after creation.
        StopAppActivity gone = Robolectric.buildActivity(StopAppActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        assertTrue(gone.isFinishing());
        assertEquals("appFailedToUninstall org.example.gone a9 failed", nextReport());
    }
}
