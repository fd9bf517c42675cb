/*
 * Turns connectivity broadcasts into callbacks. On each broadcast it asks ConnectivityManager for
 * the active network, and only when one is connected or connecting does it call the listener given
 * at construction with true. A lost network produces no callback at all, so listeners see only the
 * up transitions.
 */
package com.zenrivio.verizon.vpn.services.jobScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenrivio.android.logging.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String logTag = ConnectivityReceiver.class.getSimpleName();

    private ConnectivityListener connectivityListener;

    public ConnectivityReceiver(ConnectivityListener connectivityListener) {
        this.connectivityListener = connectivityListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "Connectivity Receiver called");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network stays null when the system service is missing or no network is
        // active, and both cases skip the callback.
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            connectivityListener.onNetworkChanged(true);
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "Connectivity Receiver changed it's TRUE");
            }
        }
    }
}
