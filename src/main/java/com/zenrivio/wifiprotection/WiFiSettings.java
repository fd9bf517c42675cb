/*
 * Wraps WifiSettingsStorage for the legacy protection: a black list of BSSIDs and a white list of
 * SSIDs kept as string sets, along with several flags and the ARP scan duration, each written with
 * a synchronous commit. It also reads the current connection from WifiManager. onWifiConnected
 * starts MonitorNetwork and enables its alarm only when spoofing detection is on, while
 * onWifiDisconnected disables the alarm in every case.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrivio.android.storage.ContextPrefStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Wi-Fi protection settings (in WifiSettingsStorage) and the current connection: the black
 * list holds BSSIDs, the white list SSIDs. On a connection the network monitor starts when
 * spoofing detection is on.
 */
class WiFiSettings {
    private final Context context;
    private final WifiManager wifiManager;

    WiFiSettings(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    private ContextPrefStorage store() {
        return WifiSettingsStorage.get(context);
    }

    /**
     * Returns a copy, so callers can change the list without touching storage; its order follows
     * the set and is not fixed.
     */
    private List<String> getList(String name) {
        return new ArrayList<>(store().getStringSet(name, new HashSet<String>()));
    }

    private void add(String name, String value) {
        // The stored set is copied before adding, and the new set replaces it on commit. Adding a
        // value that is already present writes back an identical set.
        Set<String> set = new HashSet<>(store().getStringSet(name, new HashSet<String>()));
        set.add(value);
        store().edit().putStringSet(name, set).commit();
    }

    /**
     * The black list takes BSSIDs and the white list takes SSIDs; a value added to the wrong list
     * is never matched by isBlackListed or isWhiteListed.
     */
    void addToBlackList(String bssid) { add("blacklist", bssid); }
    void addToWhiteList(String ssid) { add("whitelist", ssid); }
    void clearBlackList() { store().edit().remove("blacklist").commit(); }
    void clearWhiteList() { store().edit().remove("whitelist").commit(); }

    void clearAllLists() {
        clearBlackList();
        clearWhiteList();
    }

    List<String> getBlackList() { return getList("blacklist"); }
    List<String> getWhiteList() { return getList("whitelist"); }
    /**
     * Each check reads and copies the whole list, and null never matches.
     */
    boolean isBlackListed(String bssid) { return bssid != null && getBlackList().contains(bssid); }
    boolean isWhiteListed(String ssid) { return ssid != null && getWhiteList().contains(ssid); }

    void disconnectCurrentWifi() {
        ARPUtils.disconnectWiFi(wifiManager);
    }

    long getARPScanDuration() { return store().getLong("arp_scan_duration", 0); }
    void setARPScanDuration(long duration) { store().edit().putLong("arp_scan_duration", duration).commit(); }
    boolean isAllowSpoofingHandling() { return store().getBoolean("allow_spoof_handling", false); }
    void setAllowSpoofHandling(boolean enable) { store().edit().putBoolean("allow_spoof_handling", enable).commit(); }
    boolean isWiFiProtectionEnabled() { return store().getBoolean("WiFiprotection", false); }
    void setWiFiProtectionEnable(boolean enable) { store().edit().putBoolean("WiFiprotection", enable).commit(); }
    boolean isWiFiSpoofingEnabled() { return store().getBoolean("wifi_spoofing", false); }
    void setWiFiSpoofingEnable(boolean enable) { store().edit().putBoolean("wifi_spoofing", enable).commit(); }

    String getCurrentBSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    String getCurrentSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    /** The current access point's scan result names no WEP, WPA, PSK, EAP or RSN security. */
    boolean isCurrentWifiOpen() {
        String bssid = getCurrentBSSID();
        for (ScanResult result : wifiManager.getScanResults()) {
            // The BSSIDs are compared ignoring case.
            if (result.BSSID != null && result.BSSID.equalsIgnoreCase(bssid)) {
                String caps = result.capabilities == null ? "" : result.capabilities.toUpperCase();
                // For example, "[WPA2-PSK-CCMP][ESS]" contains WPA, so the network is not open;
                // "[ESS]" names no security, so it is open.
                return !(caps.contains("WEP") || caps.contains("WPA") || caps.contains("PSK")
                        || caps.contains("EAP") || caps.contains("RSN"));
            }
        }
        // Also returns false when there is no current BSSID or the current access point is not
        // among the scan results.
        return false;
    }

    void onWifiConnected() {
        // When spoofing detection is off, connecting starts nothing.
        if (isWiFiSpoofingEnabled()) {
            MonitorNetwork.enableAlarm();
            context.startService(new Intent(context, MonitorNetwork.class));
        }
    }

    void onWifiDisconnected() {
        // Runs without checking the spoofing flag, so the alarm is disabled even if it was never
        // enabled.
        MonitorNetwork.disableAlarm();
    }
}
