package com.zenrivio.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections over the active network.
 */
public class NetworkManagerDelegate {
    private final Context mContext;

    public NetworkManagerDelegate(Context context) {
        mContext = context.getApplicationContext();
    }

    public URLConnection openConnection(URL url) throws IOException {
        Network network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
        return network != null ? network.openConnection(url) : url.openConnection();
    }
}
