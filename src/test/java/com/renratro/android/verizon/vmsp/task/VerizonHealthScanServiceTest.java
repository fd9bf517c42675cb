package com.renratro.android.verizon.vmsp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.service.JSONUploaderService;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.optimize.VerizonHealthScanNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerizonHealthScanServiceTest
{
    /**
     * A server's scan request accepted on the program's scan question starts the program's scan
     * service (the registry's health scan service), which scans, hands the finish to the uploader
     * under the request's action id and, a server scan, tells the user with the scan notification.
     */
    @Test
    public void acceptedServerScanRunsAndIsHandedOn() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent ask = new Intent(app, VerizonHealthScanNotification.class).putExtra("action_id", "a21")
                .putExtra("is_server_scan", true);
        VerizonHealthScanNotification question = Robolectric.buildActivity(VerizonHealthScanNotification.class, ask).setup().get();
        question.findViewById(R.id.health_scan_ok_button).performClick();
        assertTrue(question.isFinishing());
        Intent start = nextStarted(app, VerizonHealthScanService.class);
        assertNotNull(start);
        Robolectric.buildService(VerizonHealthScanService.class, start).create().startCommand(0, 1);
        Intent finished = null;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 1200 && (finished == null || shadowOf(notifications).size() == 0); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (finished == null)
            {
                finished = nextStarted(app, JSONUploaderService.class);
            }
        }
        assertEquals("health_scan_finished", finished.getAction());
        assertEquals("a21", finished.getStringExtra("action_id"));
        assertTrue(AppManager.getInstance().getScannedAppCount() > 0);
        assertEquals(1, shadowOf(notifications).size());
    }

    /**
     * A scan the user starts without a server action gets an id of its own; the intent service
     * scans on its thread and hands the finish to the uploader under that id.
     */
    @Test
    public void userScanGetsItsOwnActionId() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(HealthScanIntentService.class, new Intent(app, HealthScanIntentService.class))
                .create().handleIntent();
        Intent finished = nextStarted(app, JSONUploaderService.class);
        assertEquals("health_scan_finished", finished.getAction());
        assertNotNull(finished.getStringExtra("action_id"));
        assertTrue(AppManager.getInstance().getScannedAppCount() > 0);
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
