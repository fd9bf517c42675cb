package com.zenrivio.sdk.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.impl.Utils.LocalHistoryDB;
import com.zenrivio.sdk.wifi.impl.WifiSecurityScanImpl;
import com.zenrivio.sdk.wifi.result.WifiReputation;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;
import com.zenrivio.sdk.wifi.stub.WifiCheckServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiNetwork.class)
public class WifiSecurityScanTest {

    /** Connects the device to an open network with the given BSSID, as the system would report it. */
    public static void connectOpenWifi(Context context, String ssid, String bssid) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(network, wifiInfo);
        shadowOf(cm).setActiveNetworkInfo(wifiInfo);
    }

    @Test
    public void oneOffScanReportsAnOpenNetworkAndPassesTheSslCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiCheckServer check = WifiCheckServer.start(WifiConfigUtil.getInstance(app).getWifiSSLAuthToken());
        WifiConfigUtil.getInstance(app).transaction().putString(WifiConfigUtil.KEY_SSL_AUTH_URL, check.url()).commit();
        connectOpenWifi(app, "CafeFree", "aa:bb:cc:dd:ee:01");

        BlockingQueue<WifiReputation> results = new ArrayBlockingQueue<>(1);
        new WifiSecurityScanImpl(app).scan(new AccessPoint("CafeFree", "aa:bb:cc:dd:ee:01"), task -> 1, results::add);

        WifiReputation reputation = results.poll(60, TimeUnit.SECONDS);
        List<WifiRisk> risks = reputation.getRisks();
        assertEquals(1, risks.size());
        assertEquals(WifiRisk.RiskType.OpenWifi, risks.get(0).getRiskType());
        assertEquals(WifiRisk.RiskLevel.Medium, risks.get(0).getRiskLevel());
        // The check server's signed fingerprint verified: the network is stored as clean.
        assertEquals(0, LocalHistoryDB.getInstance(app).getHistory("aa:bb:cc:dd:ee:01", 3600_000).type);
    }
}
