package com.renratro.android.pss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.receiver.GCMReceiver;
import com.renratro.android.common.service.GCMIntentService;
import com.renratro.android.pss.notification.InAppNotification;
import com.renratro.android.pss.notification.InAppNotificationService;
import com.renratro.android.pss.notification.NotificationRepository;
import com.renratro.android.psscore.communication.DefaultDramelinUriCreator;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;
import com.renratro.android.verizon.vmsp.activity.NotificationWebViewActivity;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PssServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Runs the support service started last (named, or found by the manifest for its action). */
    private void runStartedPssService()
    {
        runStarted(PssService.class);
    }

    /** Runs the service of the given class started last; fails, naming what was started, when there is none. */
    private void runStarted(Class<? extends android.app.IntentService> type)
    {
        Intent started = null;
        List<Intent> all = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            all.add(next);
            android.content.pm.ResolveInfo found = app.getPackageManager().resolveService(next, 0);
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : found == null ? null : found.serviceInfo.name;
            if (type.getName().equals(name))
            {
                started = next;
            }
        }
        assertNotNull(type.getName() + " not among " + all, started);
        Robolectric.buildIntentService(type, started).handleIntent();
    }

    /**
     * An in-app notification pushed by the support service reaches the support service through the
     * push service, is kept and shown; dismissing it keeps it from being shown again.
     */
    @Test
    public void pushedNotificationIsShownAndItsDismissalKept() throws Exception
    {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("RequestType", "120").putExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID, "m1")
                .putExtra(InAppNotification.INTENT_EXTRA_HEADLINE, "Battery tips")
                .putExtra(InAppNotification.INTENT_EXTRA_MESSAGE, "Dim the screen to save battery");
        shadowOf(app).clearStartedServices();
        new GCMReceiver().onReceive(app, push);
        runStarted(GCMIntentService.class);
        runStartedPssService();

        Notification shown = shadowOf(notifications).getNotification("m1", 0);
        assertNotNull(shown);
        assertEquals("Battery tips", shadowOf(shown).getContentTitle().toString());
        assertTrue(new NotificationRepository(app).get("m1").delivered);

        shown.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new NotificationRepository(app).get("m1").deliverAgain);

        // A push without its message is dropped.
        shadowOf(app).clearStartedServices();
        new GCMReceiver().onReceive(app, push.putExtra("ChannelMessageId", "m2").putExtra(InAppNotification.INTENT_EXTRA_MESSAGE, ""));
        runStarted(GCMIntentService.class);
        runStartedPssService();
        assertEquals(null, new NotificationRepository(app).get("m2"));
    }

    /** Queried reports go to the support data service at once, or wait on disk for the scheduler. */
    @Test
    public void queriedReportsAreSentOrKept() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            ArrayList<String> names = new ArrayList<String>(Arrays.asList("overview", "settings", "nosuchreport"));
            Intent query = new Intent(Actions.ANDROID_SERVICE_QUERY_REPORTS).setPackage(app.getPackageName())
                    .putStringArrayListExtra("ReportsToQuery", names);

            app.startService(new Intent(query).putExtra("ShouldSendImmediately", false));
            runStartedPssService();
            assertTrue(server.getRequests().isEmpty());

            app.startService(new Intent(query).putExtra("ShouldSendImmediately", true));
            runStartedPssService();
            assertEquals(1, server.getRequests().size());
            assertTrue(server.getRequests().get(0).body, server.getRequests().get(0).body.contains("\"AppPackageName\":\"" + app.getPackageName()));
            assertTrue(server.getRequests().get(0).body, server.getRequests().get(0).body.contains("\"GPSEnabled\""));

            // The scheduler's runner sends the kept one.
            Robolectric.buildIntentService(DiskPersistedTasksRunnerService.class).handleIntent();
            assertEquals(2, server.getRequests().size());
        }
    }

    /** The sticky notification comes and goes with its actions. */
    @Test
    public void stickyNotificationComesAndGoes()
    {
        app.startService(new Intent(Actions.ANDROID_SERVICE_ADD_STICKY_NOTIFICATION_ACTION).setPackage(app.getPackageName()));
        runStartedPssService();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue((shadowOf(notifications).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        app.startService(new Intent(Actions.ANDROID_SERVICE_REMOVE_STICKY_NOTIFICATION_ACTION).setPackage(app.getPackageName()));
        runStartedPssService();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** Plugging in or out asks the support service for the battery usage report, while support reports are on. */
    @Test
    public void powerChangeAsksForBatteryUsageWhileReportsAreOn()
    {
        asksWhileReportsAreOn(new Intent(Intent.ACTION_POWER_CONNECTED), "batteryusage");
    }

    /** A change of the device's language sends the overview report (it carries the culture) at once, while support reports are on. */
    @Test
    public void localeChangeSendsTheOverviewWhileReportsAreOn()
    {
        Intent query = asksWhileReportsAreOn(new Intent(Intent.ACTION_LOCALE_CHANGED), "overview");
        assertTrue(query.getBooleanExtra("ShouldSendImmediately", false));
    }

    /** Sends the system broadcast with support reports off (nothing is asked), then on; returns the query it made. */
    private Intent asksWhileReportsAreOn(Intent broadcast, String report)
    {
        final boolean[] reportsOn = {false};
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return key.equals("EnablePssReportsAndroid") ? reportsOn[0] : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        Intent sent = broadcast.setPackage(app.getPackageName());
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(sent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, nextPssServiceStart());

        reportsOn[0] = true;
        app.sendBroadcast(sent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent query = nextPssServiceStart();
        assertEquals(PssService.class.getName(), query.getComponent().getClassName());
        assertEquals(Actions.ANDROID_SERVICE_QUERY_REPORTS, query.getAction());
        assertEquals(Arrays.asList(report), query.getStringArrayListExtra("ReportsToQuery"));
        return query;
    }

    /** The next start of PssService; other services that the program starts meanwhile are passed over. */
    private Intent nextPssServiceStart()
    {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && (started.getComponent() == null || !PssService.class.getName().equals(started.getComponent().getClassName())))
        {
        }
        return started;
    }

    /**
     * A pushed notification with a page is shown once its page is cached; tapping it opens the page
     * screen on that page.
     */
    @Test
    public void tappingAPushedNotificationOpensItsPage() throws Exception
    {
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return key.contains("Proactive") ? Boolean.TRUE : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        try (AccountServer server = AccountServer.start())
        {
            String page = server.getUrl() + "/pages/m5";
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                    .putExtra("RequestType", "120").putExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID, "m5")
                    .putExtra(InAppNotification.INTENT_EXTRA_HEADLINE, "Storage tips")
                    .putExtra(InAppNotification.INTENT_EXTRA_MESSAGE, "Free up space").putExtra(InAppNotification.INTENT_EXTRA_URL, page)
                    .putExtra(InAppNotification.INTENT_EXTRA_SHOW_FOOTER, "FALSE")
                    .putExtra(InAppNotification.INTENT_EXTRA_DATE_CREATED, "2026-12-01 10:00:00.000");
            shadowOf(app).clearStartedServices();
            new GCMReceiver().onReceive(app, push);
            runStarted(GCMIntentService.class);
            runStartedPssService();
            assertEquals(null, shadowOf(notifications).getNotification("m5", 0));
            runStarted(InAppNotificationService.class);
            assertTrue(new NotificationRepository(app).isCached(new NotificationRepository(app).get("m5")));

            shadowOf(app).clearNextStartedActivities();
            shadowOf(notifications).getNotification("m5", 0).contentIntent.send();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // With no launcher activity alive the receiver wraps the screen in launcher -> home (both the launcher here).
            Intent opened = shadowOf(app).getNextStartedActivity();
            for (int hop = 0; hop < 2 && !opened.getComponent().getClassName().equals(NotificationWebViewActivity.class.getName()); hop++)
            {
                Robolectric.buildActivity(com.renratro.android.verizon.vmsp.activity.MainActivity.class, opened).create();
                opened = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(NotificationWebViewActivity.class.getName(), opened.getComponent().getClassName());
            NotificationWebViewActivity screen = Robolectric.buildActivity(NotificationWebViewActivity.class, opened).setup().get();
            android.webkit.WebView web = screen.findViewById(com.renratro.android.verizon.vms.R.id.webview);
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            // The footer stays hidden as the push asked; the page's date shows once it has loaded.
            assertEquals(android.view.View.GONE, screen.findViewById(com.renratro.android.verizon.vms.R.id.tech_suppot_button).getVisibility());
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            android.widget.TextView date = screen.findViewById(com.renratro.android.verizon.vms.R.id.webview_timestamp);
            assertEquals(android.view.View.VISIBLE, date.getVisibility());
            assertTrue(date.getText().toString(), date.getText().toString().contains("Dec"));
        }
    }

    /** A pushed query names the storage and Wi-Fi reports: both are collected and sent. */
    @Test
    public void pushedQuerySendsStorageAndWifiReports() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            java.io.File music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC);
            new java.io.File(music, "album").mkdirs();
            java.nio.file.Files.write(new java.io.File(music, "album/song.mp3").toPath(), new byte[1234]);
            android.net.wifi.ScanResult seen = new android.net.wifi.ScanResult();
            seen.SSID = "CafeNet";
            seen.BSSID = "00:11:22:33:44:55";
            shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(Arrays.asList(seen));

            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("RequestType", "210")
                    .putExtra("action", Actions.ANDROID_SERVICE_QUERY_REPORTS)
                    .putExtra("ReportsToQuery", "[\"storage\", \"wifi\"]").putExtra("ShouldSendImmediately", "true");
            shadowOf(app).clearStartedServices();
            new GCMReceiver().onReceive(app, push);
            runStarted(GCMIntentService.class);
            runStartedPssService();

            assertEquals(1, server.getRequests().size());
            String body = server.getRequests().get(0).body;
            assertTrue(body, body.contains("\"Path\":\"" + music.getPath() + "\",\"SizeBytes\":1234"));
            assertTrue(body, body.contains("\"Ssid\":\"CafeNet\""));
        }
    }
}
