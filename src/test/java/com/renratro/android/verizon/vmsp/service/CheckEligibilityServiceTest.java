package com.renratro.android.verizon.vmsp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckEligibilityServiceTest
{
    /**
     * The eligibility alarm runs the check: it asks for an auth token, waits for the token push,
     * asks for the enrolment with it, and a premium "tmp" product shows the premium setup prompt.
     */
    @Test
    public void showsThePremiumPromptForAPremiumEnrolment() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/enrollment",
                    "{\"products\":[{\"name\":\"tmp\",\"featureCode\":\"tmp\",\"enrollmentStatus\":\"premium\"}]}");
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("persistent_server_url", server.getUrl())
                    .putString("gcm_sender_id", "sender").putString("phonenumber", "5551234").commit();
            app.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("registration_id", "reg-1").commit();

            AlarmCanceller.scheduleEligibilityService(app, true, false);
            shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
            Intent started = null;
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            {
                if (service.getComponent() != null && CheckEligibilityService.class.getName().equals(service.getComponent().getClassName()))
                {
                    started = service;
                }
            }
            assertNotNull(started);
            Robolectric.buildService(CheckEligibilityService.class, started).create().startCommand(0, 1);

            waitFor(server, 1);
            assertEquals("/core/security/api/v1/autoprovisioning/authtoken/", server.getRequests().get(0).path);
            app.sendBroadcast(new Intent(Actions.ACTION_AUTH_TOKEN_RECEIVED).putExtra("com.renratro.android.extra.auth.token", "token-1"));
            waitFor(server, 2);
            JSONObject enrolment = new JSONObject(server.getRequests().get(1).body);
            assertEquals("token-1", enrolment.getString("authToken"));
            assertEquals("reg-1", enrolment.getString("registrationId"));
            for (int i = 0; i < 600 && shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-623191334) == null; i++)
            {
                Thread.sleep(100);
            }
            assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-623191334));
        }
    }

    private static void waitFor(AccountServer server, int requests) throws InterruptedException
    {
        for (int i = 0; i < 600 && server.getRequests().size() < requests; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(server.getRequests().size() >= requests);
    }
}
