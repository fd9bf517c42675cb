/*
 * Answers connectivity questions from the active network's capabilities, and reads a URL's body
 * with a plain GET. Each static check asks ConnectivityManager afresh. fetch is the only instance
 * method.
 */
package com.zenrivio.commandService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network state and simple requests.
 */
public class NetworkUtils {
    private final Context mContext;

    /**
     * @param headers unused extra request headers (null: none)
     */
    public NetworkUtils(Context context, Object headers) {
        mContext = context.getApplicationContext();
    }

    /**
     * True only when there is a manager and an active network, and that network's capabilities
     * report internet access. A connected network without that capability counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm || null == cm.getActiveNetwork()) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return null != caps && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Form-encodes the value as UTF-8, so "a b&c" becomes "a+b%26c". Every Java platform must
     * support UTF-8, so the unencoded fallback is not reached in practice.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * @return the body that url answers with, or null when it can't be read
     */
    public String fetch(String url) {
        // Every IOException turns into null. That includes the one that HttpURLConnection's
        // getInputStream throws for a status of 400 or above, so callers can't tell a failed
        // connection from a refused request.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                return bytes.toString("UTF-8");
            } finally {
                // Disconnecting in finally releases the connection whether the read finished or
                // threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkOn(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileDataConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Only the active network's transport is read, so with Wi-Fi and cellular both up this reports
     * whichever one the system made active. No manager or no active network gives false.
     */
    private static boolean hasTransport(Context context, int transport) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = null == cm || null == cm.getActiveNetwork() ? null
                : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return null != caps && caps.hasTransport(transport);
    }
}
