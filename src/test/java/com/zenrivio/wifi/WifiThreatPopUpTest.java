package com.zenrivio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.sdk.wifi.ShadowWifiNetwork;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.sdk.wifi.realtime.WifiStateService;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;
import com.ixsarix.utils.QuaveVexJob;
import com.zenrivio.wifi.telemetry.data.TelemetryStore;
import com.zenrivio.wifi.telemetry.service.TelemetryWorker;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.wifi.ui.OpenWiFiDetectionActivity;
import com.zenrivio.wifisecurity.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class WifiThreatPopUpTest {

    /** Joins the network and lets the real-time scan run; returns the pop-up it opened, if any. */
    public static Intent join(Application app) throws InterruptedException {
        return join(app, OpenWiFiDetectionActivity.class);
    }

    public static Intent join(Application app, Class<?> popUpClass) throws InterruptedException {
        return join(app, popUpClass, 1200);
    }

    /** Joins the network; the pop-up of that class that the scan opened within tries (of 50 ms), or null. */
    static Intent join(Application app, Class<?> popUpClass, int tries) throws InterruptedException {
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent change;
        while ((change = shadowOf(app).getNextStartedService()) != null
                && !WifiStateService.ACTION.equals(change.getAction())) {
        }
        Robolectric.buildService(WifiStateService.class, change).create().startCommand(0, 1);
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent popUp = shadowOf(app).getNextStartedActivity();
            if (popUp != null && popUp.getComponent() != null
                    && popUpClass.getName().equals(popUp.getComponent().getClassName())) {
                return popUp;
            }
        }
        return null;
    }

    @Test
    public void openNetworkAlertsUntilTheUserTrustsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        WifiConfigUtil.getInstance(app).transaction().putBoolean(WifiConfigUtil.KEY_SSL_STRIP_ENABLED, false).commit();
        WifiSecurityScanTest.connectOpenWifi(app, "Airport", "aa:bb:cc:dd:ee:07");

        // Licensed and switched on: the component starts the real-time scan.
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        shadowOf(Looper.getMainLooper()).idle();

        Intent popUp = join(app);
        Activity alert = Robolectric.buildActivity(OpenWiFiDetectionActivity.class, popUp).setup().get();
        assertEquals(app.getString(R.string.wifi_general_description_unsecured),
                ((TextView) alert.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("Airport", ((TextView) alert.findViewById(R.id.activity_description)).getText().toString());

        alert.findViewById(R.id.button_connect).performClick();
        assertTrue(alert.isFinishing());
        TelemetryStore telemetry = new TelemetryStore(app);
        telemetry.prepare();
        assertEquals("OpenWifi", telemetry.getEvents().get(0).getTrigger());
        assertEquals("Remain On Wi-Fi", telemetry.getEvents().get(0).getLabel());

        // Trusted: joining it again opens no alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(join(app, OpenWiFiDetectionActivity.class, 60));

        // The daily telemetry reports the threats, then counts afresh.
        Data input = new Data.Builder().putInt("JOB_ID", QuaveVexJob.WIFI_TELEMETRY_TRIGGER_BATCH_SCHEDULER_JOBID.getId()).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        assertEquals(2, SettingsStore.getInstance(app).getThreatCount());
        SettingsStore.getInstance(app).setLastTelemetryTime(System.currentTimeMillis() - 86400000L);
        assertEquals(ListenableWorker.Result.success(), new TelemetryWorker(app, params).doWork());
        assertEquals(0, SettingsStore.getInstance(app).getThreatCount());
        telemetry.prepare();
        assertTrue(telemetry.getEvents().isEmpty());
    }
}
