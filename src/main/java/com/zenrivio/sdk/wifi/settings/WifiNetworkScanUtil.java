package com.zenrivio.sdk.wifi.settings;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.storage.StorageEncryptor;

/**
 * Util for Wifi Network scan
 */
public class WifiNetworkScanUtil extends WifiStorage {
    private static final String logTag = WifiNetworkScanUtil.class.getSimpleName();
    private static volatile WifiNetworkScanUtil instance;
    private static Object instanceLock = new Object();

    private WifiNetworkScanUtil(Context context, StorageEncryptor encryptor) {
        super(context, encryptor);
    }

    /**
     * The first caller's context is kept. Contexts passed later are ignored.
     */
    public static WifiNetworkScanUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new WifiNetworkScanUtil(context, WifiConfigUtil.getEncryptor(context));
                }
            }
        }
        return instance;
    }

    /**
     * When Wifi scan is triggered, we can check if it is triggered by the app by this method
     * @return true if is from this app's trigger. false for others
     */
    public boolean getIsScanTriggeredAndClear() {
        // Read-and-clear: only the first caller after onScanTriggered sees true. The storage is
        // written only when the flag was set.
        boolean isTriggered = getBoolean("is_scan_triggered", false);
        if (isTriggered) {
            transaction().putBoolean("is_scan_triggered", false).commit();
        }
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "is Scan Triggered = " + isTriggered);
        }
        return isTriggered;
    }

    /**
     * Marks the next scan as app-triggered. The service consumes it on the next scan-results
     * broadcast.
     */
    public void onScanTriggered() {
        transaction().putBoolean("is_scan_triggered", true).commit();
    }
}
