package com.zenrivio.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Whether the device's Wi-Fi connection can be watched: the Wi-Fi radio is on.
 */
public final class ConnectionChecker {
    private static final ConnectionChecker INSTANCE = new ConnectionChecker();

    private ConnectionChecker() {
    }

    public static ConnectionChecker getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }
}
