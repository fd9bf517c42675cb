package com.zenrivio.wifi.util;

import com.zenrivio.sdk.wifi.result.WifiRisk;

/**
 * A network the user trusted or blocked, as the saved list shows it.
 */
public class SavedNetwork {
    public String ssid;
    /** 1 while the device is connected to it. */
    public int connectionState;
    public WifiRisk.RiskType riskType;
    public long actionTime;
}
