package com.zenrivio.wifiprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyWifiProtectionTest {

    /** Records which verdict the connection check gave. */
    static class Verdicts implements OnWifiConnectedListener {
        final List<String> heard = new ArrayList<>();
        public void onConnectedToNewOpenWifi(String bssid, String ssid) { heard.add("open " + ssid); }
        public void onConnectedToSecuredWifi(String bssid, String ssid) { heard.add("secured " + ssid); }
        public void onConnectedToBlackListedWifi(String bssid, String ssid) { heard.add("blocked " + bssid); }
        public void onNoConnectivity() { heard.add("none"); }
        public void onConnectedToWhiteListedWifi(String bssid, String ssid) { heard.add("trusted " + ssid); }
    }

    @Test
    public void listsDecideTheVerdictAndTheMonitorBroadcastsASpoofedGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiSecurityScanTest.connectOpenWifi(app, "Cafe", "aa:bb:cc:dd:ee:01");
        WiFiManager wifi = WiFiManager.getInstance(app);
        Verdicts verdicts = new Verdicts();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        wifi.addWifiToBlackList("aa:bb:cc:dd:ee:01");
        wifi.addWifiToWhiteList("\"Cafe\"");
        wifi.verifyWifiConnection(change, verdicts);
        wifi.clearAllBlackListWifi();
        wifi.verifyWifiConnection(change, verdicts);
        wifi.clearAllWifiList();
        wifi.setWiFiSpoofingEnable(true);
        wifi.verifyWifiConnection(change, verdicts);
        wifi.verifyWifiConnection(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true), verdicts);
        assertEquals(List.of("blocked aa:bb:cc:dd:ee:01", "trusted \"Cafe\"", "open \"Cafe\"", "none"), verdicts.heard);
        Intent monitor;
        do {
            monitor = shadowOf(app).getNextStartedService();
        } while (monitor.getComponent() == null || !MonitorNetwork.class.getName().equals(monitor.getComponent().getClassName()));

        // The gateway's MAC also answers for another host: the monitor reports the spoofing.
        File arp = File.createTempFile("arp", ".txt");
        Files.writeString(arp.toPath(), "IP address       HW type     Flags       HW address            Mask     Device\n"
                + "192.168.1.1      0x1         0x2         66:55:44:33:22:11     *        wlan0\n"
                + "192.168.1.66     0x1         0x2         66:55:44:33:22:11     *        wlan0\n");
        Field path = WifiUtils.class.getDeclaredField("arpTablePath");
        path.setAccessible(true);
        path.set(null, arp.getPath());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 1 << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        final Intent[] spoofed = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spoofed[0] = intent;
            }
        }, new IntentFilter(WiFiManager.SPOOFING_DETECTED), Context.RECEIVER_NOT_EXPORTED);
        new MonitorNetwork() {
            { attachBaseContext(app); }
        }.onHandleIntent(monitor);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(spoofed[0]);
        assertEquals("aa:bb:cc:dd:ee:01", spoofed[0].getStringExtra(WiFiManager.BSSID));
    }

    @Test
    public void aCheckThatFailsStillSetsTheNextCheck() {
        Application app = RuntimeEnvironment.getApplication();
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        MonitorNetwork.enableAlarm(); // as on a Wi-Fi connection
        // No DHCP information is known yet: the check throws.
        new MonitorNetwork() {
            { attachBaseContext(app); }
        }.onHandleIntent(new Intent(app, MonitorNetwork.class));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** As on a device, a disconnected Wi-Fi reports no network id. */
    @Implements(WifiManager.class)
    public static class ShadowDisconnectingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            setConnectionInfo(ShadowWifiInfo.newInstance());
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowDisconnectingWifiManager.class)
    public void disconnectingRemovesTheNetworkItWasOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(wifi.addNetwork(cafe));
        shadowOf(wifi).setConnectionInfo(info);
        ARPUtils.disconnectWiFi(wifi);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
