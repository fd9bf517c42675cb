/*
 * Decides whether a Wi-Fi network or access point is unencrypted or uses WEP, without connecting
 * to it. A scan request tells the callback that scanning has started, then on a background worker
 * checks the device's saved network configurations and, only if that finds nothing, the latest
 * scan results; the risk found, or null, goes to the callback's finished method. scanSync runs the
 * same two-step lookup on the caller's thread and skips both callbacks. The auth type comes from
 * either a configuration's key-management bits or a scan result's capability string.
 */
package com.zenrivio.sdk.wifi.impl.scanner;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.content.WifiNetwork;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplOpen;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplWep;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.sdk.wifi.settings.WifiNetworkScanUtil;

import java.util.BitSet;
import java.util.List;

/**
 * Recognize open wifi, no need to connect.
 *
 */

public class OpenWifiScanner implements Scanner {
    private static final String TAG = "OpenWifiScanner";
    private final Context context;
    /**
     * Set by setScanCB and read by reportRisk on the background worker; when null, the lookup
     * still runs but its result is discarded.
     */
    private ScanCB scanCallback;

    public OpenWifiScanner(@NonNull Context context) {
        // Holding the application context keeps the scanner from pinning a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getScannerName() {
        return TAG;
    }

    @Override
    public void cancel() {
        // no-op
    }

    @Override
    public void setScanCB(ScanCB callback) {
        scanCallback = callback;

    }

    private WifiRisk findRisk(ScanObject scanObject) {
        //get from Android getConfiguredNetworks
        WifiRisk openWifiRisk = findRiskFromConfigNetworks(scanObject);

        //try to get from Android getScanResults
        if (openWifiRisk == null) {
            // Scan results are consulted only when no matching current saved configuration gave an
            // open or WEP risk; a null from both steps means no such risk was found.
            openWifiRisk = findRiskFromScanResult(scanObject);
        }

        return openWifiRisk;
    }

    private void reportRisk(ScanObject scanObject) {

        final WifiRisk risk = findRisk(scanObject);

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "risk is " + risk);
        }
        if (scanCallback != null) {
            // Called from the BackgroundWorker thread, and a null risk is still delivered so the
            // caller learns the scan ended.
            scanCallback.finished(this, scanObject, risk);
        }
    }

    @VisibleForTesting
    WifiRisk findRiskFromConfigNetworks(ScanObject scanObject) {
        Tracer.d(TAG, "findRiskFromConfigNetworks");
        List<WifiConfiguration> wifiConfigs = getConfiguredNetworks();

        // Empty defaults mean a ScanObject that is neither type fails the non-empty SSID check
        // below, so the method returns null. The BSSID is only logged here, never matched.
        String bssid = "";
        String ssid = "";
        if (scanObject instanceof AccessPoint) {
            bssid = ((AccessPoint) scanObject).getBSSID();
            ssid = ((AccessPoint) scanObject).getSSID();
        } else if (scanObject instanceof WifiNetwork) {
            ssid = ((WifiNetwork) scanObject).getSSID();
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "bssid is " + bssid);
            Tracer.d(TAG, "ssid  is " + ssid);
        }

        if (wifiConfigs != null) {
            for (WifiConfiguration wifiConfig : wifiConfigs) {
                if (wifiConfig != null) {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "wifiConfig.BSSID  is " + wifiConfig.BSSID);
                        Tracer.d(TAG, "wifiConfig.SSID  " + " is " + wifiConfig.SSID);
                    }

                    // Saved SSIDs are normally wrapped in double quotes, so both forms are
                    // accepted: a requested SSID Cafe matches a configuration SSID of Cafe or
                    // "Cafe".
                    if (!TextUtils.isEmpty(ssid) && (ssid.equals(wifiConfig.SSID) || ("\"" + ssid + "\"").equals(wifiConfig.SSID))) {
                        WifiAuthType authType = getAuthType(wifiConfig);
                        // Only the configuration whose status is CURRENT, the one in use now, can
                        // produce a risk; a saved open network with the same SSID that is not
                        // current is passed over and the loop continues.
                        if (authType == WifiAuthType.NONE && wifiConfig.status == WifiConfiguration.Status.CURRENT) {
                            return new WifiRiskImplOpen(context, System.currentTimeMillis());
                        } else if (authType == WifiAuthType.WEP && wifiConfig.status == WifiConfiguration.Status.CURRENT) {
                            return new WifiRiskImplWep(context, System.currentTimeMillis());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks up an open or WEP risk in the latest scan results: matched by BSSID when one is
     * known, otherwise only for the currently connected AP.
     */

    @VisibleForTesting
    WifiRisk findRiskFromScanResult(ScanObject scanObject) {
        Tracer.d(TAG, "findRiskFromScanResult");
        List<ScanResult> scanResults = getScanResult();

        String bssid = "";
        String ssid = "";
        if (scanObject instanceof AccessPoint) {
            bssid = ((AccessPoint) scanObject).getBSSID();
            ssid = ((AccessPoint) scanObject).getSSID();
        } else if (scanObject instanceof WifiNetwork) {
            ssid = ((WifiNetwork) scanObject).getSSID();
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "bssid is " + bssid);
            Tracer.d(TAG, "ssid  is " + ssid);
        }

        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // Wrapped as an AccessPoint only so isConnectedAP can test this entry in the
                // SSID-only branch.
                AccessPoint ap = new AccessPoint(scanResult.SSID, scanResult.BSSID);

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "scanResult.BSSID  is " + scanResult.BSSID);
                    Tracer.d(TAG, "scanResult.SSID  " + " is " + scanResult.SSID);
                }

                // With a known BSSID, only the exact BSSID entry counts; if that entry is WPA or
                // another non-open type, the loop continues instead of returning.
                if (!TextUtils.isEmpty(bssid)) {
                    if (bssid.equals(scanResult.BSSID)) {
                        WifiAuthType authType = getAuthType(scanResult.capabilities);
                        if (authType == WifiAuthType.NONE) {
                            return new WifiRiskImplOpen(context, System.currentTimeMillis());
                        } else if (authType == WifiAuthType.WEP) {
                            return new WifiRiskImplWep(context, System.currentTimeMillis());
                        }
                    }
                } else if (!TextUtils.isEmpty(ssid)) {
                    // Without a BSSID, the requested SSID only has to be non-empty; the entry used
                    // is whichever scan result isConnectedAP reports as the connected AP, and its
                    // SSID is not compared with the requested one.
                    if (isConnectedAP(ap)) {
                        WifiAuthType authType = getAuthType(scanResult.capabilities);
                        if (authType == WifiAuthType.NONE) {
                            return new WifiRiskImplOpen(context, System.currentTimeMillis());
                        } else if (authType == WifiAuthType.WEP) {
                            return new WifiRiskImplWep(context, System.currentTimeMillis());
                        }
                    } else {
                        Tracer.d(TAG, "scanResult.SSID  " + scanResult.SSID + " bypassed!");
                    }
                }
            }
        }

        return null;
    }

    @VisibleForTesting
    public WifiAuthType getAuthType(String capabilities) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "getAuthType: capabilities:" + capabilities);
        }

        WifiAuthType authType = WifiAuthType.NONE;

        if (capabilities != null) {
            // Order matters because the tokens overlap: "[WPA2-EAP-CCMP]" must give WPA_EAP,
            // "[WPA2-PSK-CCMP][ESS]" gives WPA2_PSK, "[WEP][ESS]" gives WEP, and "[ESS]" or a null
            // string falls through to NONE, which the scan-result lookup reports as open.
            if (capabilities.contains("EAP")) {
                authType = WifiAuthType.WPA_EAP;
            } else if (capabilities.contains("WPA2")) { //Search WPA2 first as the capabilities may contain both WPA and WPA2
                authType = WifiAuthType.WPA2_PSK;
            } else if (capabilities.contains("WPA") || capabilities.contains("PSK")) {
                authType = WifiAuthType.WPA_PSK;
            } else if (capabilities.contains("WEP")) {
                authType = WifiAuthType.WEP;
            } else if (capabilities.contains("RSN")) {
                authType = WifiAuthType.RSN;
            }
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.w(TAG, "auth type is: " + authType);
        }
        return authType;
    }

    @VisibleForTesting
    public List<WifiConfiguration> getConfiguredNetworks() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The list may be null; findRiskFromConfigNetworks checks for that and returns null.
        return wifiManager.getConfiguredNetworks();
    }

    @VisibleForTesting
    public List<ScanResult> getScanResult() {
        List<ScanResult> scanResults = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            scanResults = wifiManager.getScanResults();
            // When no results are available, trigger a scan if the CHANGE_WIFI_STATE permission is granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && WifiUtils.isChangeWifiStatePermissionGranted(context)) {
                if (scanResults == null || scanResults.isEmpty()) {
                    // The scan helper is notified before startScan is called.
                    WifiNetworkScanUtil.getInstance(context).onScanTriggered();
                    wifiManager.startScan();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing location or Wi-Fi permission, is logged, and whatever
            // was fetched before it, possibly null, is returned.
            Tracer.d(TAG, "", e);
        }

        return scanResults;
    }

    @VisibleForTesting
    public boolean isConnectedAP(AccessPoint accessPoint) {
        return WifiUtils.isConnectedAP(context, accessPoint);
    }

    @Override
    public void scan(ScanObject scanObject) {

        // A null object is dropped without any callback, so the caller gets neither scanning nor
        // finished.
        if (scanObject == null) {
            return;
        }
        if (scanCallback != null) {
            scanCallback.scanning(this, scanObject);
        }

        // The lookup runs off the calling thread because it queries WifiManager.
        BackgroundWorker.submit(() -> reportRisk(scanObject));

    }

    public WifiRisk scanSync(ScanObject object) {
        // No scanning or finished callback is made; the risk or null is returned directly.
        return findRisk(object);
    }

    public WifiAuthType getAuthType(WifiConfiguration configuration) {
        BitSet allowedKeyManagement = configuration.allowedKeyManagement;

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.w(TAG, "More than one auth type set: " + allowedKeyManagement);
        }

        // OTHERS remains when none of the tested key-management bits is set.
        WifiAuthType authType = WifiAuthType.OTHERS;
        // The first set bit in this order wins, so a configuration allowing both WPA_PSK and
        // WPA2_PSK is reported as WPA2_PSK.
        if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            authType = WifiAuthType.IEEE8021X;
        } else if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            authType = WifiAuthType.WPA_EAP;
        } else if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK)) {
            authType = WifiAuthType.WPA2_PSK;
        } else if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            authType = WifiAuthType.WPA_PSK;
        } else if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            authType = WifiAuthType.NONE;
            // NONE key management with a first WEP key present means WEP; with wepKeys[0] null it
            // stays NONE, which the configuration lookup treats as open.
            if (configuration.wepKeys.length > 0 && configuration.wepKeys[0] != null) {
                authType = WifiAuthType.WEP;
            }
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.w(TAG, "auth type set: " + authType);
        }
        return authType;
    }
}
