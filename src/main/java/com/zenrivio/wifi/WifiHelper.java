package com.zenrivio.wifi;

import android.content.Context;

/**
 * The app's side of Wi-Fi protection; it knows whether the VPN covers the traffic.
 */
public class WifiHelper {
    private static WifiHelper instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;
    private final Context context;
    private volatile boolean vpnActive;

    private WifiHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void onVpnStarted() {
        vpnActive = true;
    }

    public void onVpnStopped() {
        vpnActive = false;
    }

    public boolean isVpnActive() {
        return vpnActive;
    }
}
