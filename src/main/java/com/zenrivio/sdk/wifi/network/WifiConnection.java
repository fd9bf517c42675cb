package com.zenrivio.sdk.wifi.network;

import com.zenrivio.sdk.wifi.content.AccessPoint;

/**
 * The access point the device is connected to.
 */
public class WifiConnection extends AccessPoint {
    public WifiConnection(String ssid, String bssid) {
        super(ssid, bssid);
    }
}
