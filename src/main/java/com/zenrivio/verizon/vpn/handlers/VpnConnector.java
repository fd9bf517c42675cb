/*
 * Decides whether the VPN should run on the active network and acts on it, and only when the Safe
 * Wi-Fi component is on and the user is premium. On Wi-Fi it starts the VPN through VpnManager for
 * a named network that is not in VpnStorage's trusted list, while protection of unknown networks
 * is on, and logs the visit through NetworkProtectedManager; on mobile data it stops a started
 * VPN. A start finishes later, in its callback.
 */
package com.zenrivio.verizon.vpn.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.vpn.exception.StartVPNException;
import com.zenrivio.android.vpn.result.callback.StartVPNCallback;
import com.zenrivio.android.vpn.result.data.ServerCredentials;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.ui.networkProtected.NetworkProtectedManager;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.utils.LocationUtils;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * On a network change: connects the VPN on a Wi-Fi network that is not trusted (when unknown
 * networks are to be protected) and disconnects it on mobile data. Only for a premium user with
 * Safe Wi-Fi.
 */
public class VpnConnector {
    private static final String TAG = "VpnConnector";
    private final Context context;

    public VpnConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connect() {
        if (!MSSComponentConfig.ESAFE_WIFI.isEnabled(context) || !SettingsStore.getInstance(context).isPremiumUser()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return;
        }
        final VpnManager vpn = VpnManager.getInstance(context);
        if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            final String ssid = LocationUtils.getSsid(context);
            // An empty SSID counts as nothing to protect, and isTrusted is reached only for a
            // non-empty name.
            boolean protect = !TextUtils.isEmpty(ssid) && !isTrusted(ssid) && vpn.isProtectionEnabled();
            Logger.debug(TAG, "Wi-Fi " + ssid + ", protect: " + protect);
            // A VPN that is already started is left alone and, since protect is true, nothing is
            // logged on this path.
            if (protect && !vpn.isVpnStarted()) {
                vpn.startVpn(LocationUtils.getVpnLocation(context), new StartVPNCallback() {
                    @Override
                    public void success(ServerCredentials serverCredentials) {
                        // Runs once the VPN service reports success; the network is logged as
                        // protected only here, not when the start is requested.
                        VpnStorage.getInstance(context).setVpnConnected(true);
                        NetworkProtectedManager.getInstance(context).onNetworkConnected(ssid, true);
                    }

                    @Override
                    public void failure(StartVPNException e) {
                        Logger.warn(TAG, "VPN did not start: " + e);
                        NetworkProtectedManager.getInstance(context).onNetworkConnected(ssid, false);
                    }
                });
            } else if (!protect) {
                // Not to be protected: logs the network with whether a VPN is actually connected,
                // for example one started by other means.
                NetworkProtectedManager.getInstance(context).onNetworkConnected(ssid, vpn.isVpnActive());
            }
        } else if (active.getType() == ConnectivityManager.TYPE_MOBILE && vpn.isVpnStarted()) {
            Logger.debug(TAG, "mobile data: disconnecting the VPN");
            vpn.disconnect();
            VpnStorage.getInstance(context).setVpnConnected(false);
        }
    }

    /**
     * Each stored entry is a ScannedWiFi JSON parsed again on every call; the SSID match is exact
     * and case-sensitive.
     */
    private boolean isTrusted(String ssid) {
        for (String json : VpnStorage.getInstance(context).getTrustedNetworks()) {
            if (ssid.equals(ScannedWiFi.fromJson(json).getSsid())) {
                return true;
            }
        }
        return false;
    }
}
