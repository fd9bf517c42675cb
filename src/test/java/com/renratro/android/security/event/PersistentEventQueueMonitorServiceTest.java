/*
 * Checks the retry monitor service, which is started during application startup. While offline it
 * leaves a stored retry event alone. Once a network is connected, it moves the event to the event
 * queue and sets a pending flag in app settings. Each check reopens the "retry_events" queue by
 * name to read what is stored, instead of reusing the handle that added the event. The startup
 * intent is reused for both runs.
 */
package com.renratro.android.security.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gaborcselle.persistent.PersistentQueue;
import com.renratro.android.app.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PersistentEventQueueMonitorServiceTest
{
    /**
     * The program's start runs the retry monitor; once connected it puts the events kept for a
     * retry back on the event queue and flags them as pending for the next connection.
     */
    @Test
    public void retryEventsGoBackOnTheQueueOnceConnected() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // Drains every service started so far and keeps the last one aimed at the monitor. Other
        // started services are skipped.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            if (service.getComponent() != null
                    && PersistentEventQueueMonitorService.class.getName().equals(service.getComponent().getClassName()))
            {
                started = service;
            }
        }
        assertNotNull(started);
        PersistentQueue<QueuedEvent> retry = PersistentQueue.open(app, "retry_events");
        retry.add(new QueuedEvent(new EventDispatcher("scanStarted"), "{\"actionId\":\"a3\"}"));

        // With no active network the run must leave the stored event in place, so the size stays
        // 1.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildIntentService(PersistentEventQueueMonitorService.class, started).handleIntent();
        assertEquals(1, PersistentQueue.open(app, "retry_events").size());

        // Reports a connected Wi-Fi network, and the same intent is then handled again.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildIntentService(PersistentEventQueueMonitorService.class, started).handleIntent();
        assertTrue(PersistentQueue.open(app, "retry_events").isEmpty());
        // The first poll returns the moved event with its type and first payload string unchanged.
        // The second poll gives null, which shows exactly one event was moved.
        QueuedEvent back = EventQueue.getInstance(app).poll();
        assertEquals("scanStarted", back.getEventType());
        assertEquals("{\"actionId\":\"a3\"}", back.getPayload().get(0));
        assertNull(EventQueue.getInstance(app).poll());
        // Only the 16777216 bit of the pending flags is checked, so other bits may be set or
        // clear.
        assertTrue((AppSettings.getInstance(app).getPendingFlags() & 16777216) != 0);
    }
}
