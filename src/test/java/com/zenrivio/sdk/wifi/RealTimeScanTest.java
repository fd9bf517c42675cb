package com.zenrivio.sdk.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenrivio.sdk.wifi.impl.WifiSecurityScanImpl;
import com.zenrivio.sdk.wifi.realtime.WifiStateService;
import com.zenrivio.sdk.wifi.result.WifiReputation;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiNetwork.class)
public class RealTimeScanTest {

    @Test
    public void joiningAnOpenNetworkIsReportedToTheRealTimeObserver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiConfigUtil.getInstance(app).transaction().putBoolean(WifiConfigUtil.KEY_SSL_STRIP_ENABLED, false).commit();
        BlockingQueue<WifiReputation> results = new ArrayBlockingQueue<>(4);
        new WifiSecurityScanImpl(app).enableRealTimeScan(task -> 1, results::add);

        WifiSecurityScanTest.connectOpenWifi(app, "\"Airport\"", "aa:bb:cc:dd:ee:07");
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = shadowOf(app).getNextStartedService();
        assertEquals(WifiStateService.ACTION, change.getAction());
        Robolectric.buildService(WifiStateService.class, change).create().startCommand(0, 1);

        // The service waits 2 s for the connection to settle, then scans the access point.
        WifiReputation reputation = null;
        for (int i = 0; i < 1200 && reputation == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            reputation = results.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(reputation);
        assertEquals(WifiRisk.RiskType.OpenWifi, reputation.getRisks().get(0).getRiskType());
    }
}
