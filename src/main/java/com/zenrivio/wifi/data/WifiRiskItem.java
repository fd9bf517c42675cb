package com.zenrivio.wifi.data;

import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.utils.AppDataItem;

/**
 * An issue list's row for the risky Wi-Fi network the device is on: its name, access point and
 * the risk found on it.
 */
public class WifiRiskItem implements AppDataItem {
    private String ssid;
    private String bssid;
    private WifiRisk.RiskType riskType;
    private WifiRisk.RiskLevel riskLevel;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public WifiRisk.RiskType getRiskType() {
        return riskType;
    }

    public void setRiskType(WifiRisk.RiskType riskType) {
        this.riskType = riskType;
    }

    public WifiRisk.RiskLevel getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(WifiRisk.RiskLevel riskLevel) {
        this.riskLevel = riskLevel;
    }
}
