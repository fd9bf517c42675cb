package com.zenrivio.sdk.wifi.data;

import com.zenrivio.sdk.wifi.content.AccessPoint;

/**
 * The Wi-Fi network the device is connected to: the access point by its SSID and BSSID.
 */
public class WifiNetworkInfo extends AccessPoint {
    public WifiNetworkInfo(String ssid, String bssid) {
        super(ssid, bssid);
    }
}
