package com.zenrivio.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps the Wi-Fi state found when it was made, so that restore() can put it back.
 */
public class WifiHelper {
    private final WifiManager mWifiManager;
    private final boolean mWasEnabled;

    public WifiHelper(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWasEnabled = isEnabled();
    }

    public boolean isEnabled() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    public void restore() {
        if (mWifiManager != null && isEnabled() != mWasEnabled) {
            mWifiManager.setWifiEnabled(mWasEnabled);
        }
    }
}
