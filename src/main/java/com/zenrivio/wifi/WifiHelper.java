package com.zenrivio.wifi;

import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.WifiSecurityManager;

/**
 * The app's side of Wi-Fi protection; it knows whether the VPN covers the traffic.
 */
public class WifiHelper {
    private static WifiHelper instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;
    private final Context context;
    private volatile boolean vpnActive;
    private ScanObserver scanObserver;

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

    /** Who hears the real-time scan's results once protection starts. */
    public void setScanObserver(ScanObserver observer) {
        scanObserver = observer;
    }

    /** Starts the real-time scan of the networks the device joins ("mfe.wifi"). */
    public void startProtection() {
        WifiSecurityManager scan = (WifiSecurityManager) AppFramework.getInstance(context).getService("mfe.wifi");
        if (scan != null && scanObserver != null) {
            scan.enableRealTimeScan(task -> 0, scanObserver);
        }
    }

    public void stopProtection() {
        WifiSecurityManager scan = (WifiSecurityManager) AppFramework.getInstance(context).getService("mfe.wifi");
        if (scan != null) {
            scan.disableRealTimeScan();
        }
    }

    /** Reads again whether the VPN covers the traffic. */
    public void refresh() {
        vpnActive = com.zenrivio.verizon.vpn.manager.VpnManager.getInstance(context).isVpnActive();
    }
}
