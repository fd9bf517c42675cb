/*
 * High-level SSL strip risk; equal to any other SSL strip risk, whatever its found time.
 */
package com.zenrivio.sdk.wifi.impl.result;

import android.content.Context;

import com.zenrivio.sdk.wifi.result.WifiRisk;

public class WifRiskImplSSLStrip extends WifiRiskImpl {
    public WifRiskImplSSLStrip(Context context, long foundTime) {
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.SSLStrip, foundTime);
    }
}
