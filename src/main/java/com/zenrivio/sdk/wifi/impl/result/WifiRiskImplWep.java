/*
 * Medium-level WEP network risk; equal to any other WEP risk, whatever its found time.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

public class WifiRiskImplWep extends WifiRiskImpl {
    public WifiRiskImplWep(Context context, long foundTime) {
        super(context, WifiRisk.RiskLevel.Medium, WifiRisk.RiskType.WepWifi, foundTime);
    }
}
