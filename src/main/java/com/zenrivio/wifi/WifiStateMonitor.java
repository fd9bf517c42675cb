/*
 * Turns WiFi and location broadcasts into connected and disconnected callbacks for registered
 * listeners. On Android 8.0 and later, onReceive drops events while location permissions are
 * missing. It then reads the network-info extra and the current WifiInfo and hands both to
 * updateState. updateState sets the tracked state and notifies every listener. Missing WifiInfo or
 * NetworkInfo counts as disconnected; otherwise the state depends on whether WiFi is enabled and
 * has a network id other than -1.
 */
package com.zenrivio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.util.ListenerList;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.sdk.wifi.data.WifiNetworkInfo;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.util.WifiUtils;

public class WifiStateMonitor extends BroadcastReceiver {

    public static interface WifiStateListener {
        public void onConnected(WifiNetworkInfo network);

        public void onDisconnected();
    }

    private static enum WifiState {
        None, Connected, Disconnected
    }

    /**
     * Starts as None, so the first handled event that lacks info always reports a disconnect.
     */
    private WifiState state = WifiState.None;

    public WifiInfo getWifiInfo(Context context) {
        WifiInfo wifiInfo = null;
        if (context != null) {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiInfo = wm.getConnectionInfo();
            }
        }

        return wifiInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (Logger.isLoggable("WifiStateMonitor", Log.DEBUG)) {
            Logger.debug("WifiStateMonitor", "intent = " + intent.getAction());
        }

        //Oreo and later: ignore the event unless the location permissions are granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!PermissionUtils.hasPermissions(context,
                    LocationPermissions.getPermissions()))
                return;

            // With location services off, a providers-changed broadcast is dropped, but other
            // actions still pass.
            if(!WifiUtils.isLocationServiceEnabled(context)
                    && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()))
                return;
        }
        NetworkInfo netInfo = null;
        WifiInfo wifiInfo = null;
        // Only broadcasts that carry EXTRA_NETWORK_INFO supply netInfo; for the other handled
        // actions it stays null, and updateState treats that as disconnected.
        if (intent != null && intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
            netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        }

        wifiInfo = getWifiInfo(context);
        if (Logger.isLoggable("WifiStateMonitor", Log.DEBUG)) {
            Logger.debug("WifiStateMonitor", "wifiInfo = " + wifiInfo);
            Logger.debug("WifiStateMonitor", "netInfo = " + netInfo);
        }

        updateState(context, intent.getAction(), netInfo, wifiInfo);
    }

    private void updateState(final Context context, final String intentAction, final NetworkInfo netInfo, final WifiInfo wifiInfo) {
        // Only these three actions change state; any other action is ignored.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intentAction)
                || LocationManager.PROVIDERS_CHANGED_ACTION.equals(intentAction)
                || "com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED".equals(intentAction)) {
            if (wifiInfo == null || netInfo == null) {
                // When info is missing, listeners hear about a disconnect only when the state
                // actually changes, so repeated empty events stay quiet.
                if (state != WifiState.Disconnected) {
                    state = WifiState.Disconnected;
                    notifyDisconnected();
                }
                return;
            } else {
                state = isWifiConnected(context) ? WifiState.Connected : WifiState.Disconnected;
                Logger.debug("WifiStateMonitor", "Wifi state is " + state);
            }

            String SSID = wifiInfo.getSSID();
            String BSSID = wifiInfo.getBSSID();
            // On this path listeners are notified on every qualifying broadcast, even if the state
            // has not changed, with the SSID and BSSID exactly as WifiInfo returns them.
            if (state == WifiState.Connected) {
                notifyConnected(new WifiNetworkInfo(SSID, BSSID));
            } else if (state == WifiState.Disconnected) {
                notifyDisconnected();
            }
        }
    }

    private boolean isWifiConnected(final Context context) {
        WifiManager wm = null;
        if (context != null) {
            wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // A network id of -1 means WifiManager reports no current network; a null context also
        // gives false.
        return (wm != null) && wm.isWifiEnabled() && (wm.getConnectionInfo().getNetworkId() != -1);
    }

    private void notifyConnected(WifiNetworkInfo info) {
        for (WifiStateListener listener : listeners.getAll()) {
            listener.onConnected(info);
        }
    }

    private void notifyDisconnected() {
        for (WifiStateListener listener : listeners.getAll()) {
            listener.onDisconnected();
        }
    }

    final
    private ListenerList<WifiStateListener> listeners = new ListenerList<WifiStateListener>(1);

    /**
     * Null listeners are ignored here and in removeListener.
     */
    public void addListener(WifiStateListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(WifiStateListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }
}
