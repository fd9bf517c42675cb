package com.zenrivio.csp.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvavo.csp.services.CSPSystemEventTask;

/**
 * The CSP client of this process: it tells the CSP service of the device's events.
 */
public final class CSPClientService {
    private static CSPClientService instance;

    private final Context context;

    private CSPClientService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void create(Context context) {
        if (instance == null) {
            instance = new CSPClientService(context);
        }
    }

    /** The client, or null before the CSP library is initialized. */
    public static synchronized CSPClientService getInstance() {
        return instance;
    }

    /** The network came back: the CSP service is told so. */
    public void onNetworkChange() {
        new CSPSystemEventTask(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).execute();
    }
}
