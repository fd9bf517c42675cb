package com.zenrivio.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class NetworkManagerDelegate implements NetworkManager {
    private final Context mContext;

    public NetworkManagerDelegate(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean isActiveNetworkSatisfied(Constraint constraint) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm || null == cm.getActiveNetwork()) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (null == caps || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        return Constraint.Any == constraint || !cm.isActiveNetworkMetered();
    }

    @Override
    public HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * Opens url over the active network.
     */
    public URLConnection openConnection(URL url) throws IOException {
        Network network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
        return network != null ? network.openConnection(url) : url.openConnection();
    }
}
