/*
 * High-level neighbour spoofing risk that keeps the spoofing entries (NeighborSpoofingDetectBase
 * passes "IP MAC" strings) and the SSID and BSSID of the network where they were seen.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

import java.util.ArrayList;
import java.util.List;

/**
 * Neighbours that answer with the gateway's MAC address.
 */
public class WifiRiskImplNeighborSpoofing extends WifiRiskImpl {
    private final List<String> spoofingList;
    private final String ssid;
    private final String bssid;

    public WifiRiskImplNeighborSpoofing(Context context, List<String> spoofingList, String ssid, String bssid,
            long timestamp) {
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.NeighborSpoofing, timestamp);
        // Copied, so later changes to the caller's list do not reach the risk.
        this.spoofingList = new ArrayList<>(spoofingList);
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public List<String> getSpoofingList() {
        return spoofingList;
    }

    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        WifiRiskImplNeighborSpoofing that = (WifiRiskImplNeighborSpoofing) o;
        // Beyond level and type, two such risks must share SSID and BSSID; the spoofing lists are
        // not compared, so a new list on the same network counts as a duplicate.
        return String.valueOf(ssid).equals(that.ssid) && String.valueOf(bssid).equals(that.bssid);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + String.valueOf(bssid).hashCode();
    }
}
