/*
 * High-level SSL split risk; equal to any other SSL split risk, whatever its found time.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

public class WifRiskImplSSLSplit extends WifiRiskImpl {
    public WifRiskImplSSLSplit(Context context, long foundTime) {
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.SSLSplit, foundTime);
    }
}
