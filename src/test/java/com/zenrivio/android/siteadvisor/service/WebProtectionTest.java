package com.zenrivio.android.siteadvisor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.broadcast.MMSSystemBroadcastListencerService;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import servers.LocalHttpServer;

/**
 * Web protection from the program's start: with the licence, the framework's SA component starts
 * the SiteAdvisor service; the browser's address bar is read through the accessibility service,
 * a risky site sends the browser to the warning, and the warning's signed link opens the site once;
 * the package receiver stops and starts a browser's detector as the browser is removed and added.
 */
@RunWith(RobolectricTestRunner.class)
public class WebProtectionTest {
    private static final String BROWSER = "com.android.chrome";
    private static final String BAD = "http://bad.example/login";

    @After
    public void tearDown() {
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setLicenseInfo(0, 0L, 0L, false);
    }

    @Test
    public void aRiskySiteIsWarnedAboutAndOnlyItsSignedLinkOpensItOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        shadowOf(app.getPackageManager()).installPackage(browser);
        final List<String> asked = new CopyOnWriteArrayList<String>();
        LocalHttpServer server = new LocalHttpServer(null, (path, body) -> {
            asked.add(body);
            return body.contains("login") && body.contains("\"url\"") ? "{\"threat\":\"phishing\"}" : "{\"threat\":\"none\"}";
        });
        MMSAccessibilityService accessibility = Robolectric.setupService(MMSAccessibilityService.class);
        MMSAccessibilityService.instance = accessibility; // connected, as the system does
        SAStorageAgent.getSettingsStorage(app).edit().putString("rating_url", server.url("rating")).commit();

        // Unlicensed, nothing starts; the licence (set here, as the server's command would) starts it.
        AppFramework.getInstance(app).waitUntilInitialized();
        ShadowLooper.idleMainLooper();
        List<Intent> started = drainStartedServices(app);
        assertTrue(only(started, SiteAdvisorService.class).isEmpty());
        // The framework's broadcast listener service registers the package receiver (Android O on).
        Robolectric.buildService(MMSSystemBroadcastListencerService.class,
                only(started, MMSSystemBroadcastListencerService.class).get(0)).create();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        List<Intent> starts = only(drainStartedServices(app), SiteAdvisorService.class);
        assertEquals(2, starts.size());
        Robolectric.buildService(SiteAdvisorService.class, starts.get(0)).create().startCommand(0, 1)
                .withIntent(starts.get(1)).startCommand(0, 2);
        waitFor(() -> { showPage(accessibility, "http://fine.example/"); return asked.size() > 0; });
        assertNull(shadowOf(app).getNextStartedActivity());

        showPage(accessibility, BAD);
        Intent warning = waitForActivity(app);
        assertEquals(BROWSER, warning.getPackage());
        assertTrue(warning.getDataString().startsWith(server.url("rating") + "/warning?threat=phishing"));
        String link = warning.getData().getQueryParameter("continue");

        // A link whose site was changed fails its token and opens nothing.
        Robolectric.buildActivity(SiteAdvisorViewer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("login", "other")))).setup();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        Robolectric.buildActivity(SiteAdvisorViewer.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent visit = waitForActivity(app);
        assertEquals(BAD, visit.getDataString());
        assertEquals(BROWSER, visit.getPackage());
        waitFor(() -> asked.contains(new JSONObject().put("visited", BAD).toString()));

        // Used once, the link opens nothing again; the visited site is not warned about again.
        Robolectric.buildActivity(SiteAdvisorViewer.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        showPage(accessibility, "http://fine.example/");
        showPage(accessibility, BAD);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The browser removed, its pages are no longer read; added again (EULA accepted), they are.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        int before = asked.size();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + BROWSER)));
        receiverDone(app);
        showPage(accessibility, BAD + "?again");
        Thread.sleep(300);
        assertEquals(before, asked.size());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BROWSER)));
        receiverDone(app);
        showPage(accessibility, BAD + "?again");
        assertEquals(BROWSER, waitForActivity(app).getPackage());
        server.close();
    }

    @Test
    public void theStopForegroundActionMovesTheServiceToTheBackgroundAndResumeBringsItBack() {
        Application app = RuntimeEnvironment.getApplication();
        SiteAdvisorRuntime.getInstance(app).start();
        SiteAdvisorService service = Robolectric.buildService(SiteAdvisorService.class).create().get();
        service.onStartCommand(new Intent("com.zenrivio.android.siteadvisor.A103DE07_3B80_4490_9D33_D1E830D0E455"), 0, 1);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onStartCommand(new Intent("com.zenrivio.android.siteadvisor.E003DE06_3B70_4490_9C43_D1830D0E4422"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void createdWhileTheDeviceIsLowOnMemoryTheServiceGoesToTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        SiteAdvisorRuntime.getInstance(app).start();
        SiteAdvisorService service = Robolectric.buildService(SiteAdvisorService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aNewDeviceLanguageTellsTheLocaleListeners() {
        Application app = RuntimeEnvironment.getApplication();
        SiteAdvisorRuntime.getInstance(app).start();
        SiteAdvisorService service = Robolectric.buildService(SiteAdvisorService.class).create().get();
        AtomicInteger told = new AtomicInteger();
        SiteAdvisorRuntime.getInstance(app).getLocaleChangeListeners().add(told::incrementAndGet);
        Configuration french = new Configuration(service.getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        // The system updates the resources before it tells the service.
        service.getResources().updateConfiguration(french, service.getResources().getDisplayMetrics());
        service.onConfigurationChanged(french);
        SiteAdvisorRuntime.getInstance(app).getLocaleChangeListeners().clear();
        assertEquals(1, told.get());
    }

    private static void showPage(MMSAccessibilityService service, String url) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setViewIdResourceName(BROWSER + ":id/url_bar");
        bar.setText(url);
        shadowOf(root).addChild(bar);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(BROWSER);
        service.onAccessibilityEvent(event);
    }

    private static List<Intent> drainStartedServices(Application app) {
        List<Intent> started = new java.util.ArrayList<Intent>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    /** The started services of one class (by component, or by the service the action resolves to). */
    private static List<Intent> only(List<Intent> started, Class<?> service) {
        List<Intent> of = new java.util.ArrayList<Intent>();
        for (Intent i : started) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(i, 0);
            String name = i.getComponent() != null ? i.getComponent().getClassName() : info == null ? null : info.serviceInfo.name;
            if (service.getName().equals(name)) {
                of.add(i);
            }
        }
        return of;
    }

    /** The receiver's work runs on the runtime's executor: waits for what it was given. */
    private static void receiverDone(Application app) throws Exception {
        ShadowLooper.idleMainLooper();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        SiteAdvisorRuntime.getInstance(app).executor.execute(done::countDown);
        done.await();
    }

    private static Intent waitForActivity(Application app) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
