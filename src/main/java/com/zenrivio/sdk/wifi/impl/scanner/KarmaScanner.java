/*
 * Checks whether the connected access point behaves like a Karma access point: in the device's
 * latest Wi-Fi scan results its BSSID appears under more than one non-empty network name. scan
 * reports the start at once, then runs findRisk on a background worker and reports its result
 * through the callback.
 */
package com.zenrivio.sdk.wifi.impl.scanner;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImpl;
import com.zenrivio.sdk.wifi.result.WifiRisk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds a Karma access point: one BSSID that answers under more than one network name.
 */
public class KarmaScanner implements Scanner {
    private static final String TAG = "KarmaScanner";
    private final Context context;
    private ScanCB scanCallback;

    public KarmaScanner(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getScannerName() {
        return TAG;
    }

    @Override
    public void setScanCB(ScanCB callback) {
        scanCallback = callback;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void scan(ScanObject scanObject) {
        if (scanObject == null) {
            return;
        }
        if (scanCallback != null) {
            scanCallback.scanning(this, scanObject);
        }
        // The callback field is read when the background check ends, so a setScanCB made in the
        // meantime decides who receives this result.
        BackgroundWorker.submit(() -> {
            WifiRisk risk = findRisk(scanObject);
            if (scanCallback != null) {
                scanCallback.finished(this, scanObject, risk);
            }
        });
    }

    WifiRisk findRisk(ScanObject scanObject) {
        // Only the connected AccessPoint can be judged; any other object gives null, which reads
        // as clean.
        if (!(scanObject instanceof AccessPoint) || !WifiUtils.isConnectedAP(context, (AccessPoint) scanObject)) {
            return null;
        }
        String bssid = ((AccessPoint) scanObject).getBSSID();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        Set<String> names = new HashSet<>();
        if (results != null) {
            for (ScanResult result : results) {
                // BSSIDs are compared without case and entries with an empty name are skipped. For
                // example, BSSID b seen as "Cafe" and as "Home" gives two names, so a High Karma
                // risk is returned.
                if (bssid.equalsIgnoreCase(result.BSSID) && !TextUtils.isEmpty(result.SSID)) {
                    names.add(result.SSID);
                }
            }
        }
        Tracer.d(TAG, "names seen for " + bssid + ": " + names);
        return names.size() > 1
                ? new WifiRiskImpl(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.Karma, System.currentTimeMillis())
                : null;
    }
}
