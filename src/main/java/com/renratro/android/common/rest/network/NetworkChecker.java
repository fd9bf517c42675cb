/*
 * Reports whether the device has a connected network. Each call asks the system
 * ConnectivityManager, reached through the application instance, so the single shared instance
 * keeps no state of its own.
 */
package com.renratro.android.common.rest.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renratro.android.common.application.BaseApplication;

/**
 * Whether the device has a network connection now.
 */
public final class NetworkChecker
{
    private static final NetworkChecker instance = new NetworkChecker();

    private NetworkChecker()
    {
    }

    public static NetworkChecker getInstance()
    {
        return instance;
    }

    public boolean isConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected; a network that exists but
        // is still connecting also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
