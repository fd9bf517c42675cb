package com.zenrivio.wifi;

/**
 * A network on the user's lists: list type 1 blocked, 2 allowed.
 */
public class WifiNetworkEntry {
    public String ssid;
    public String bssid;
    public int listType;
    public int riskType;
    public long timestamp;
}
