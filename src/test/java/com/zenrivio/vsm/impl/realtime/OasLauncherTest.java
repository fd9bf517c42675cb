package com.zenrivio.vsm.impl.realtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.broadcast.MMSSystemBroadcastListencerService;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import servers.LocalHttpServer;
import servers.ReputationRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OasLauncherTest {
    private static final String URI = "app://com.example.bad";

    private static void broadcast(Context ctx, String action, boolean expectInfected, long millis)
            throws InterruptedException {
        // as the system sends it to the app's package receiver
        ctx.sendBroadcast(new Intent(action, Uri.parse("package:com.example.bad"))
                .setClassName(ctx, PackageBroadcastReceiver.class.getName()));
        long end = System.currentTimeMillis() + millis;
        while (ThreatManagerImpl.getInstance(ctx).isInfected(URI) != expectInfected && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void aNewlyInstalledAppIsScannedWhileTheLicensedFeatureRunsTheOnAccessScan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the program's own start: the scan component starts the module, which starts the on-access scans
        Framework.getInstance(ctx).waitUntilInitialized();
        // the on-access app scan follows the real-time scan switch, on until the user turns it off
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));

        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 500L, true);
        ShadowLooper.idleMainLooper();
        broadcast(ctx, Intent.ACTION_PACKAGE_ADDED, true, 1500);
        assertFalse("no licence, no on-access scan", ThreatManagerImpl.getInstance(ctx).isInfected(URI));

        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
        broadcast(ctx, Intent.ACTION_PACKAGE_ADDED, true, 20000);
        assertTrue(ThreatManagerImpl.getInstance(ctx).isInfected(URI));
        assertEquals("Android/Stealer", ThreatManagerImpl.getInstance(ctx).getThreat(URI).getName());

        broadcast(ctx, Intent.ACTION_PACKAGE_REMOVED, false, 20000);
        assertFalse(ThreatManagerImpl.getInstance(ctx).isInfected(URI));
    }

    /** The system's app-added broadcast (to the receivers registered at runtime) has a new app rated by the cloud reputation. */
    @Test
    public void aNewAppIsRatedByTheCloudReputation() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        Framework.getInstance(ctx).waitUntilInitialized();
        Robolectric.setupService(MMSSystemBroadcastListencerService.class);
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.badapp", 4, 1, "Android/Test.BadApp");
        records.put("com.example.goodapp", 1, 0, null);
        try (LocalHttpServer server = new LocalHttpServer(null, records)) {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            CloudScanClient.getInstance(ctx).getSession().setServerConfig(config);
            for (String pkg : new String[]{"com.example.goodapp", "com.example.badapp"}) {
                ScanFixture.install(ctx, pkg, ScanFixture.apk(ctx, pkg, ScanFixture.GOOD_DEX));
                ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
            }
            long end = System.currentTimeMillis() + 60000;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            while (!threatNotified(nm) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        }
        assertTrue(ThreatManagerImpl.getInstance(ctx).isInfected("app://com.example.badapp"));
        assertFalse(ThreatManagerImpl.getInstance(ctx).isInfected("app://com.example.goodapp"));
        // the user is told of the bad app alone: the notification of one threat
        assertTrue(threatNotified((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)));
    }

    private static boolean threatNotified(NotificationManager nm) {
        return shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "1 threat found".equals(n.extras.getString(Notification.EXTRA_TITLE)));
    }
}
