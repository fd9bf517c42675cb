/*
 * An immutable record of one logged Wi-Fi visit, with its SSID, whether it was protected and its
 * timestamp, as NetworkLogStorage builds it from a row.
 */
package com.zenrivio.verizon.vpn.storageManager.helper;

/**
 * One network the device joined, and whether Safe Wi-Fi protected it.
 */
public class NetworkLogEntry {
    private final String ssid;
    private final boolean isProtected;
    private final long timestamp;

    public NetworkLogEntry(String ssid, boolean isProtected, long timestamp) {
        this.ssid = ssid;
        this.isProtected = isProtected;
        this.timestamp = timestamp;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
