package com.zenrivio.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.zenrivio.android.concurrent.TaskRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the network against a constraint and tells observers (on the UI thread) when a network
 * that meets it comes or goes.
 */
public class NetworkChecker {
    private static final Map<NetworkManager.NetworkObserver, ConnectivityManager.NetworkCallback> sCallbacks =
            new HashMap<NetworkManager.NetworkObserver, ConnectivityManager.NetworkCallback>();

    private final Context mContext;
    private final NetworkManager mManager;

    public NetworkChecker(Context context) {
        mContext = context.getApplicationContext();
        mManager = new NetworkManagerDelegate(mContext);
    }

    public boolean isAvailable(NetworkManager.Constraint constraint) {
        return mManager.isActiveNetworkSatisfied(constraint);
    }

    private boolean hasTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = null == cm ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = null == network ? null : cm.getNetworkCapabilities(network);
        return null != caps && caps.hasTransport(transport);
    }

    public boolean isWifiConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public boolean isMobileConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public void register(NetworkManager.Constraint constraint, final NetworkManager.NetworkObserver observer) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (NetworkManager.Constraint.UnMetered == constraint) {
            request.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onNetworkAvailable();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onNetworkUnavailable();
                    }
                });
            }
        };
        synchronized (sCallbacks) {
            unregister(observer);
            sCallbacks.put(observer, callback);
        }
        cm.registerNetworkCallback(request.build(), callback);
    }

    public void unregister(NetworkManager.NetworkObserver observer) {
        ConnectivityManager.NetworkCallback callback;
        synchronized (sCallbacks) {
            callback = sCallbacks.remove(observer);
        }
        if (null != callback) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(callback);
        }
    }
}
