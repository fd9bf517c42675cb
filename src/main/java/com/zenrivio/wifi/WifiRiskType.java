package com.zenrivio.wifi;

import com.zenrivio.sdk.wifi.result.WifiRisk;

/**
 * The risk a network was allowed or blocked for, as stored with it.
 */
public enum WifiRiskType {
    open_wifi(WifiRisk.RiskType.OpenWifi);

    private final WifiRisk.RiskType riskType;

    WifiRiskType(WifiRisk.RiskType riskType) {
        this.riskType = riskType;
    }

    public int value() {
        return riskType.ordinal();
    }
}
