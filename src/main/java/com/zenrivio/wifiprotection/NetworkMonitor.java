package com.zenrivio.wifiprotection;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.sdk.wifi.impl.monitor.ArpDetectorBase;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplArpSpoofing;

import java.io.FileNotFoundException;

/**
 * One ARP check of the current network (the Wi-Fi SDK's ARP detector); a spoofed gateway is
 * broadcast as SPOOFING_DETECTED once per network until the monitoring stops.
 */
class NetworkMonitor {
    private String reportedBssid;

    synchronized void checkNetwork(final Context context) throws FileNotFoundException {
        WifiRiskImplArpSpoofing risk = new ArpDetectorBase(context) {
            WifiRiskImplArpSpoofing find() {
                return doFindRisk();
            }
        }.find();
        if (risk == null || risk.getBSSID() == null || risk.getBSSID().equals(reportedBssid)
                || !WiFiManager.getInstance(context).isWiFiSpoofingEnabled()) {
            return;
        }
        reportedBssid = risk.getBSSID();
        context.sendBroadcast(new Intent(WiFiManager.SPOOFING_DETECTED).setPackage(context.getPackageName())
                .putExtra(WiFiManager.BSSID, risk.getBSSID()).putExtra(WiFiManager.SSID, risk.getSSID()));
    }

    synchronized void stop() {
        reportedBssid = null;
    }
}
