package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renratro.android.security.event.EventFactory;
import com.renratro.android.security.event.EventHandlerService;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.stub.AccountServer;
import com.zenrivio.testing.Await;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetworkAvailableReceiverTest
{
    /**
     * When Wi-Fi comes up the cached security events go to the server and leave the queue; an
     * event the server cannot take (no server known) stays queued for the next connection.
     */
    @Test
    public void sendsTheCachedEventsOnceConnected() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        EventQueue queue = EventQueue.getInstance(app);

        queue.add("scanStarted", EventFactory.scanStarted("full", "a1"));
        connect(app);
        assertEquals("scanStarted", queue.poll().getDispatcher().getEventType());
        assertNull(queue.poll());

        try (AccountServer server = AccountServer.start())
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("persistent_server_url", server.getUrl()).commit();
            queue.add("scanStarted", EventFactory.scanStarted("full", "a2"));
            connect(app);
            assertEquals(1, server.getRequests().size());
            AccountServer.Request sent = server.getRequests().get(0);
            assertEquals("/core/api/v1/events", sent.path);
            JSONObject body = new JSONObject(sent.body);
            assertEquals("scanStarted", body.getString("type"));
            assertEquals("a2", body.getJSONArray("events").getJSONObject(0).getString("actionId"));
            assertNull(queue.poll());
        }
    }

    /** Sends the connectivity broadcast and runs the event service it starts until its upload has ended. */
    private static void connect(Application app) throws Exception
    {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            if (service.getComponent() != null && EventHandlerService.class.getName().equals(service.getComponent().getClassName()))
            {
                started = service;
            }
        }
        assertNotNull(started);
        // The service hands the upload to an AsyncTask from its own thread, then stops itself.
        Await.countAsyncTasks();
        ServiceController<EventHandlerService> service = Robolectric.buildService(EventHandlerService.class, started).create().startCommand(0, 1);
        Await.until(() -> shadowOf(service.get()).isStoppedBySelf());
        Await.asyncTasksEnded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
