/*
 * Runs the in-app notification sync once against a stub server whose list differs from what is
 * kept locally. It then checks each local record's outcome, the cached pages, the shown
 * notifications, the report sent back and the list-changed broadcasts. The configuration provider
 * turns the proactive switches on, and the registered URI creator points every service address at
 * the stub server. Records saved before the sync are its starting state, and the sync handler runs
 * synchronously, so all the checks follow the one run.
 */
package com.renratro.android.pss.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.psscore.communication.DefaultDramelinUriCreator;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppNotificationServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The sync takes the service's new notifications, drops the ones it no longer has, reports the
     * opened ones; their pages are cached, and a notification is shown only once its page is.
     */
    @Test
    public void syncKeepsCachesAndShowsTheServicesNotifications() throws Exception
    {
        // Clearing first keeps providers from other tests out, so only this one answers.
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            // Any key containing "Proactive" reads true and every other key reads null.
            @Override public Object get(String key) { return key.contains("Proactive") ? Boolean.TRUE : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        try (AccountServer server = AccountServer.start())
        {
            // Every service address is built from the stub server's base address.
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            // The notification path contains this device's identifier, so the answer must be
            // served on the same path the service asks for.
            String notifications = "/default/api/v1/devices/" + ActionCounter.getDeviceIdentifier(app) + "/notifications";
            NotificationRepository repository = new NotificationRepository(app);
            // m0 is kept locally but missing from the server's list, so the sync deletes it.
            InAppNotification old = new InAppNotification();
            old.channelMessageId = "m0";
            repository.save(old);
            // m2 was opened and its opened state not yet reported, so the sync reports it and
            // clears the flag.
            InAppNotification opened = new InAppNotification();
            opened.channelMessageId = "m2";
            opened.opened = true;
            opened.updateOpened = true;
            opened.url = server.getUrl() + "/pages/m2";
            repository.save(opened);
            server.answer(notifications, answer(server));

            Robolectric.buildIntentService(InAppNotificationService.class, new Intent(app, InAppNotificationService.class)).handleIntent();

            // m3 in the answer has no message, and it is not kept.
            assertNull(repository.get("m0"));
            assertNull(repository.get("m3"));
            assertFalse(repository.get("m2").updateOpened);
            // m1 has a link, so its page is fetched from the stub and cached, and then it is
            // shown.
            assertTrue(repository.isCached(repository.get("m1")));
            assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("m1", 0));
            assertTrue(server.getRequests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals(notifications + "/m2/opened")));
            // An opened one is not shown again: the list is refreshed instead (after the deletion's refresh).
            assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("m2", 0));
            // Two list-changed broadcasts: one after the deletion and one for the opened
            // notification.
            assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "com.renratro.android.pss.notification.list.changed".equals(i.getAction())).count());
        }
    }

    private static String answer(AccountServer server)
    {
        // Three entries: m1 new with a link, m2 already read, and m3 with only a headline.
        return "{\"Result\":[{\"DateCreated\":\"2026-12-01 10:00:00.000\",\"ChannelMessageId\":\"m1\",\"Headline\":\"Battery tips\",\"Message\":\"Dim the screen\",\"Link\":\""
                + server.getUrl() + "/pages/m1\"},{\"ChannelMessageId\":\"m2\",\"Headline\":\"Read\",\"Message\":\"Read\","
                + "\"UserHasRead\":true},{\"ChannelMessageId\":\"m3\",\"Headline\":\"No message\"}]}";
    }
}
