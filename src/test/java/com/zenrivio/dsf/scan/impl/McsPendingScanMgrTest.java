package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class McsPendingScanMgrTest {

    @Test
    public void appsScannedOfflineAreRescannedWhenTheNetworkComesBack() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        shadowCm.setActiveNetworkInfo(null);
        McsPendingScanMgr pending = McsPendingScanMgr.getInstance(ctx);
        pending.start();

        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        McsObjectScanner cloud = new McsObjectScanner(ctx);
        cloud.enableCloudScanner(true);
        ScanFixture.scan(ctx, cloud, new ApplicationEnumerator(ctx, "com.example.bad"));
        assertEquals(1, pending.getPendingListForTesting().size());

        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
        for (ConnectivityManager.NetworkCallback cb : shadowCm.getNetworkCallbacks()) {
            cb.onAvailable(null);
        }
        for (int i = 0; i < 1200 && !ThreatManagerImpl.getInstance(ctx).isInfected("app://com.example.bad"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(ThreatManagerImpl.getInstance(ctx).isInfected("app://com.example.bad"));
        assertTrue(pending.getPendingListForTesting().isEmpty());
    }
}
