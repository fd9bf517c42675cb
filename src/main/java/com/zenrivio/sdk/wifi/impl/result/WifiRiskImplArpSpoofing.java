/*
 * A high-severity ARP-spoofing risk record that carries the suspected spoofing MAC, the gateway,
 * and the SSID and BSSID of the affected network. It passes the fixed level High and type
 * ARPSpoofing to the superclass and returns the same pair from its own overrides. Equality and
 * hashing extend the superclass's with BSSID and SSID only, so two records that differ only in MAC
 * or gateway compare equal.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

/**
 * Class of Wi-Fi ARP Spoofing Risk.
 *
 */
public class WifiRiskImplArpSpoofing extends WifiRiskImpl {
    /**
     * The empty-string defaults are always overwritten by the constructor, which stores its
     * arguments as given, so any of these four fields can end up null.
     */
    private String arpSpoofingMac = "";

    private String arpSpoofingGateway = "";
    private String bssid = "";
    private String ssid = "";

    public WifiRiskImplArpSpoofing(Context context,
                                   String arpSpoofingMac,
                                   String arpSpoofingGateway,
                                   String ssid, String bssid, long timestamp) {
        super(context,
                WifiRisk.RiskLevel.High, WifiRisk.RiskType.ARPSpoofing,
                timestamp);
        this.arpSpoofingMac = arpSpoofingMac;
        this.arpSpoofingGateway = arpSpoofingGateway;
        this.bssid = bssid;
        this.ssid = ssid;
    }

    public String getArpSpoofingMac() {
        return arpSpoofingMac;
    }

    public String getArpSpoofingGateway() {
        return arpSpoofingGateway;
    }

    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    @Override
    public WifiRisk.RiskLevel getRiskLevel() {
        return WifiRisk.RiskLevel.High;
    }

    @Override
    public WifiRisk.RiskType getRiskType() {
        return WifiRisk.RiskType.ARPSpoofing;
    }

    @Override
    public String toString() {
        return "ArpSpoofing{" +
                "MAC='" + arpSpoofingMac + '\'' +
                ", mGateway='" + arpSpoofingGateway + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The superclass's own equality must hold before the network identity is compared.
        if (!super.equals(o)) {
            return false;
        }

        WifiRiskImplArpSpoofing that = (WifiRiskImplArpSpoofing) o;

        // Null-aware comparison: two null BSSIDs count as equal, while null against non-null does
        // not; SSID below follows the same rule.
        if (bssid != null ? !bssid.equals(that.bssid) : that.bssid != null) {
            return false;
        }
        return ssid != null ? ssid.equals(that.ssid) : that.ssid == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal records always hash alike.
        int result = super.hashCode();
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        return result;
    }
}
