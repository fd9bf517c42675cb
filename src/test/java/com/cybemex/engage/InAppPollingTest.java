package com.cybemex.engage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cybemex.stub.EngageApiServer;
import com.zenrivio.activities.SmartLinkActivity;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPollingTest {
    private static final String POLL = "/notification/v1/inapp/poll";
    private Application app;
    private EngageApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new EngageApiServer();
        Engage.setProxyUrl(server.url());
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.ENGAGE_SDK_API_KEY, "key-1");
        server.smartLinks.put("https://link.example/scan", new JSONObject().put("id", "1").put("transactionId", "t1")
                .put("shortUrl", "https://link.example/scan").put("action", "Deeplink")
                .put("deeplink", "app://dashboard/security"));
    }

    /** Waits, running the main thread's work, until the SDK's last poll has been answered. */
    private void awaitPolled() throws Exception {
        for (int i = 0; i < 6000 && EnginePreferences.getInstance(app).getLastPolledDate() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * One test: the SDK's state (its preferences, the lifecycle callbacks' count, its API URLs)
     * lives as long as the process.
     */
    @Test
    public void theSdkStartedByASmartLinkPollsForInAppMessagesOncePerInterval() throws Exception {
        ActivityController<SmartLinkActivity> link = Robolectric.buildActivity(SmartLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/scan"))).setup();
        awaitPolled();

        assertEquals(1, server.bodies("POST", POLL).size());
        JSONObject poll = server.bodies("POST", POLL).get(0);
        assertEquals(app.getPackageName(), poll.getString("packageName"));
        assertFalse(poll.getString("sdkVersion").contains("-"));
        assertNotNull(EnginePreferences.getInstance(app).getLastPolledDate());
        // The answer's default interval (three days) is kept for the next start.
        assertEquals(259200L, EnginePreferences.getInstance(app).prefs.getLong("pollingInterval", 0));

        // The app goes to the back and comes to the front again within the interval: no new poll.
        link.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        // The SDK's tasks run in order on its thread: once this one has run, a poll would have been sent.
        CountDownLatch done = new CountDownLatch(1);
        Engage.enqueueTask(new Engage.EngageTask(done::countDown));
        assertTrue(done.await(60, TimeUnit.SECONDS));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, server.bodies("POST", POLL).size());
    }
}
