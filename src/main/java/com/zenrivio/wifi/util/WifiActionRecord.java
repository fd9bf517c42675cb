package com.zenrivio.wifi.util;

import com.zenrivio.sdk.wifi.result.WifiRisk.RiskType;

/**
 * A user's choice on a threatened network: action 1 blocks it, action 2 trusts it.
 */
public class WifiActionRecord {
    public long timestamp;
    public int action;
    public RiskType riskType;
    public String bssid;
    public String ssid;
}
