/*
 * Medium-level open network risk; equal to any other open network risk, whatever its found time.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

public class WifiRiskImplOpen extends WifiRiskImpl {
    public WifiRiskImplOpen(Context context, long foundTime) {
        super(context, WifiRisk.RiskLevel.Medium, WifiRisk.RiskType.OpenWifi, foundTime);
    }
}
