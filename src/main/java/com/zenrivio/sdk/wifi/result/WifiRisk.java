/*
 * Risks the Wi-Fi checks report, each with a level from Low to High and one of seven types.
 */
package com.zenrivio.sdk.wifi.result;

public interface WifiRisk {
    enum RiskLevel {
        Low, Medium, High
    }

    enum RiskType {
        OpenWifi, WepWifi, SSLStrip, SSLSplit, ARPSpoofing, NeighborSpoofing, Karma
    }

    RiskLevel getRiskLevel();

    RiskType getRiskType();

    long getRiskFoundTime();
}
