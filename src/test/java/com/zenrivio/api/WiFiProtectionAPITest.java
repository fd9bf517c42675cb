package com.zenrivio.api;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zenrivio.testing.StartedServices;
import com.zenrivio.wifiprotection.WiFiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WiFiProtectionAPITest {

    /** A connectivity change on Wi-Fi starts the protection service only while the Wi-Fi radio is on. */
    @Test
    public void aWifiConnectionStartsTheServiceWhileWifiIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        WiFiManager.getInstance(app).setWiFiProtectionEnable(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        wifi.setWifiEnabled(false);
        WiFiProtectionAPI.startWifiProtectionService(app, change, Service.class);
        assertNull(StartedServices.next(app, Service.class));

        wifi.setWifiEnabled(true);
        WiFiProtectionAPI.startWifiProtectionService(app, change, Service.class);
        Intent started = StartedServices.next(app, Service.class);
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, started.getAction());
        assertFalse(started.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    }
}
