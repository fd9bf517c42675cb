package com.zenrivio.wifi.ui;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.sdk.wifi.result.WifiReputation;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.common.WifiConstants;
import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.utils.PromotionChecker;
import com.zenrivio.wifi.telemetry.data.TelemetryStore;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * Turns what the real-time Wi-Fi scan finds into the threat pop-ups: none for a network the user
 * trusted, nor for an open network the user chose to stay on.
 */
public class WifiUiHelper implements ScanObserver {
    private final Context context;

    public WifiUiHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Receives the real-time scan's results from now on. */
    public void setup() {
        WifiHelper.getInstance(context).setScanObserver(this);
    }

    @Override
    public void onScanned(WifiReputation reputation) {
        WifiHelper.getInstance(context).onScanned(reputation);
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setScanCount(settings.getScanCount() + 1);
        if (!(reputation.getScanObject() instanceof AccessPoint) || reputation.getRisks().isEmpty()) {
            return;
        }
        AccessPoint ap = (AccessPoint) reputation.getScanObject();
        WifiRisk risk = reputation.getRisks().get(0);
        TelemetryStore telemetry = new TelemetryStore(context);
        telemetry.init();
        telemetry.recordThreat(ap.getSSID(), ap.getBSSID(), risk.getRiskType().name(), risk.getRiskFoundTime());
        if (WifiActionRecorder.getInstance(context).getAction(ap.getSSID()) == 2) {
            return;
        }

        Bundle extraInfo = new Bundle();
        extraInfo.putLong("detection_threat_id", risk.getRiskFoundTime());
        Class<?> popUp;
        switch (risk.getRiskType()) {
            case OpenWifi:
            case WepWifi:
                String skipped = WifiConfigValues.getString(context, WifiConstants.SKIPPED_NETWORK_KEY, null);
                if ((WifiConstants.SKIPPED_NETWORK_PREFIX + ":" + ap.getSSID()).equals(skipped)) {
                    return;
                }
                extraInfo.putString("detection_threat_type", WifiRisk.RiskType.OpenWifi.name());
                extraInfo.putInt("authentication_type", risk.getRiskType() == WifiRisk.RiskType.WepWifi
                        ? WifiAuthType.WEP.ordinal() : -1);
                popUp = OpenWiFiDetectionActivity.class;
                break;
            case ARPSpoofing:
            case NeighborSpoofing:
                extraInfo.putString("detection_threat_type", risk.getRiskType().name());
                popUp = ARPDetectionActivity.class;
                break;
            default:
                extraInfo.putString("detection_threat_type", risk.getRiskType().name());
                popUp = SSLStripDetectionActivity.class;
                break;
        }
        // Where the configuration turns the promotion on, the install promotion takes the alert's place
        // (the same rule as the attack help's promotion).
        if (WifiUtils.isPromotionSupported(context) && PromotionChecker.isAllowed(context)
                && !WifiUtils.isAppInstalled(context, WifiConfigValues.getString(context, "msc_pkg",
                        "com.zenrivio.safeconnect.android"))) {
            popUp = MscPromotionWifiActivity.class;
        }
        WifiPopUpManager.getInstance(context).show(popUp, ap.getSSID(), ap.getBSSID(), extraInfo);
    }
}
