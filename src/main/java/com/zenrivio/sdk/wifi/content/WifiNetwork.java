package com.zenrivio.sdk.wifi.content;

/**
 * This class represents a group of APs with the same SSID
 * It implements ScanObject interface and can be passed to
 * WifiSecurityManager's scan() method.
 *
 * This is convenient for cases that you do not care about
 * BSSID.
 */
public class WifiNetwork implements ScanObject {
    private String ssid = "";

    /**
     * create a WifiNetwork with SSID
     *
     * @param ssid the SSID of the network
     */
    public WifiNetwork(String ssid) {
        // ssid may be null here, which replaces the "" default. hashCode(), equals() and getID()
        // must therefore cope with null.
        this.ssid = ssid;
    }

    /**
     * get SSID that this class represents
     *
     * @return ssid
     */
    public String getSSID() {
        return ssid;
    }

    @Override
    public String getID() {
        // The ID is the raw SSID with no encoding, and it is null if the network was built with
        // null.
        return getSSID();
    }

    @Override
    public int hashCode() {
        return ssid != null ? ssid.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WifiNetwork that = (WifiNetwork) o;

        return ssid != null ? ssid.equals(that.ssid) : that.ssid == null;
    }
}
