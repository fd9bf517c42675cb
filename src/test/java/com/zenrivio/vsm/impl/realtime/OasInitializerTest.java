package com.zenrivio.vsm.impl.realtime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.manager.ScanController;
import app.manager.VirusScanManager;
import app.manager.impl.ThreatManagerImpl;
import app.scan.oas.PackageOasScanner;

import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OasInitializerTest {
    private static final String URI = "app://com.example.bad";

    private static void send(Context ctx, String action, boolean expectInfected) throws InterruptedException {
        // as the component forwards the package broadcasts it gets
        PackageBroadcastReceiver.notifyReceiver(ctx, new Intent(action, Uri.parse("package:com.example.bad")));
        for (int i = 0; i < 100 && ThreatManagerImpl.getInstance(ctx).isInfected(URI) != expectInfected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void newlyInstalledInfectedAppIsRecordedAndClearedWhenRemoved() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
        new OasInitializer(ctx).initialize();
        new PackageOasScanner(ctx, (ScanController) VirusScanManager.getInstance(ctx)
                .getManager("sdk:RealtimeScanMgr")).start();

        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        send(ctx, Intent.ACTION_PACKAGE_ADDED, true);
        assertTrue(ThreatManagerImpl.getInstance(ctx).isInfected(URI));
        assertEquals("Android/Stealer", ThreatManagerImpl.getInstance(ctx).getThreat(URI).getName());

        send(ctx, Intent.ACTION_PACKAGE_REMOVED, false);
        assertFalse(ThreatManagerImpl.getInstance(ctx).isInfected(URI));
    }
}
