package com.renratro.android.verizon.vmsp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.zenrivio.testing.StartedServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PropertyExchangeSyncServiceTest
{
    /**
     * The program's property exchange sends its keys (without a push sender, the kept handshake
     * token), takes the server's values, and queues the device's status for the server.
     */
    @Test
    public void exchangesThePropertiesAndQueuesTheStatus() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/properties", "{\"properties\":{\"checkeligibility\":\"1\"}}");
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("persistent_server_url", server.getUrl())
                    .putString("HandshakeToken", "kept").commit();
            shadowOf(app).clearStartedServices();

            ActionCounter.performPropertyExchange(app);
            Intent started = StartedServices.next(app, PropertyExchangeSyncService.class);
            assertNotNull(started);
            Robolectric.buildService(PropertyExchangeSyncService.class, started).create().startCommand(0, 1);
            for (int i = 0; i < 600 && server.getRequests().isEmpty(); i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals("/core/api/v1/properties", server.getRequests().get(0).path);
            JSONObject properties = new JSONObject(server.getRequests().get(0).body).getJSONObject("properties");
            assertEquals("kept", properties.getString("HandshakeToken"));
            assertEquals("0", properties.getString("INSTALLED_USER"));
            com.renratro.android.security.event.QueuedEvent status = null;
            for (int i = 0; i < 600 && (status = EventQueue.getInstance(app).poll()) == null; i++)
            {
                Thread.sleep(100);
            }
            assertEquals("deviceStatus", status.getDispatcher().getEventType());
            assertEquals("1", AppSettings.getInstance(app).getString("checkeligibility", null));
            assertEquals("basic", ((VerizonAppPrefs) AppSettings.getInstance(app)).getSubscriptionType());
        }
    }
}
