/*
 * Turns on Wi-Fi sharing when the "wp" license feature is enabled, web protection is on and the
 * active network is a connected Wi-Fi network. Then it sets the wifi_share threshold in
 * ShareManager from the wifi_share_threshold setting, which defaults to 1. initialize registers
 * this object for license changes and network availability and runs the check once; license
 * changes, network availability and reset repeat it.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.SettingsStore;

public class WiFiComponent implements ComponentLifecycle, NetworkManager.NetworkObserver, LicenseListener {

    protected final Context appContext;
    /**
     * Static flag shared with other code; it is only ever set to true here and nothing in this
     * class sets it back to false.
     */
    public static boolean wifiShareActive = false;

    /**
     * The attribute set is ignored; only the application context is kept, so no activity is held.
     */
    public WiFiComponent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void onLicenseChanged() {
        updateWifiShare();
    }

    @Override
    public void initialize() {
        new LicenseManager(appContext).addListener(this);
        new NetworkChecker(appContext).register(NetworkManager.Constraint.Any, this);
        onLicenseChanged();
    }

    /**
     * The share check runs before the Wi-Fi settings are reset, so it still reads the threshold
     * stored before the reset.
     */
    @Override
    public void reset() {
        onLicenseChanged();
        WifiSettingsStorage.resetSettings(appContext);
    }

    /**
     * True only when the active network is TYPE_WIFI and in state CONNECTED; for example a Wi-Fi
     * network that is still CONNECTING, or any mobile network, gives false.
     */
    public boolean isConnectedToWifi() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                NetworkInfo.State wifiState = activeNetwork.getState();
                isConnected = (wifiState != NetworkInfo.State.UNKNOWN) ?
                        (wifiState == NetworkInfo.State.CONNECTED) : false;
            }
        }
        return isConnected;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onNetworkAvailable() {
        updateWifiShare();
    }

    @Override
    public void onNetworkUnavailable() {
    }

    /**
     * All three conditions must hold; if the feature is off, the web protection setting is off or
     * Wi-Fi is not connected, the threshold stays unchanged.
     */
    private void updateWifiShare() {
        final LicenseManager licenseManager = new LicenseManager(appContext);
        if (licenseManager.isFeatureEnabled("wp")) {
            if (SettingsStore.getInstance(appContext).isWebProtectionOn()) {
                if (isConnectedToWifi()) {
                    int sdkVersion = Build.VERSION.SDK_INT;
                    wifiShareActive = true;
                    ShareManager manager = ShareManager.getInstance(appContext);
                    manager.setThreshold("wifi_share",
                            WifiSettingsStorage.getIntSetting(appContext,
                                    "wifi_share_threshold", 1));
                }
            }
        } else {
            if (wifiShareActive) {
                int sdkVersion = Build.VERSION.SDK_INT;
            }
        }
    }
}
