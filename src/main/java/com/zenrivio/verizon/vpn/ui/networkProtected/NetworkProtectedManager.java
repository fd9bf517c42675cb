package com.zenrivio.verizon.vpn.ui.networkProtected;

import android.content.Context;

import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;

/**
 * Keeps the networks-protected log in step with the connection: a Wi-Fi network left without
 * protection is logged as unprotected.
 */
public class NetworkProtectedManager {
    private static NetworkProtectedManager instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;
    private final Context context;
    private String lastSsid = "";

    private NetworkProtectedManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkProtectedManager getInstance(Context context) {
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new NetworkProtectedManager(context);
        }
        return instance;
    }

    /** The device left its network: the next network starts a new log entry. */
    public synchronized void onNetworkDisconnected() {
        lastSsid = "";
    }

    /** The listener service ends: what it followed is forgotten. */
    public synchronized void onServiceDestroyed() {
        lastSsid = "";
    }

    /** The current network became trusted: its next connection is logged afresh. */
    public synchronized void markTrusted(String ssid) {
        forget(ssid);
    }

    /** The current network is no longer trusted: its next connection is logged afresh. */
    public synchronized void markUntrusted(String ssid) {
        forget(ssid);
    }

    private void forget(String ssid) {
        if (ssid.equals(lastSsid)) {
            lastSsid = "";
        }
    }

    /** Logs a Wi-Fi network once per visit. */
    public synchronized void onNetworkConnected(String ssid, boolean isProtected) {
        if (!ssid.equals(lastSsid)) {
            lastSsid = ssid;
            NetworkLogStorage.getInstance(context).addLog(ssid, isProtected, System.currentTimeMillis());
        }
    }
}
