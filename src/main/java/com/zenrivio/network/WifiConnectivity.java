/*
 * Keeps the Wi-Fi radio usable for the app. The constructor holds a Wi-Fi lock and listens for
 * radio state broadcasts. enable() switches the radio on when it was off and records that close()
 * should switch it off again, and close() releases the lock, stops listening and undoes that
 * switch-on. scan() starts a one-shot scan whose receiver calls onScanFinished, which clears the
 * pending flag and wakes threads waiting on this object. Most methods synchronize on the instance
 * because broadcast callbacks update the same flags.
 */
package com.zenrivio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.debug.Tracer;

import java.util.List;

final class WifiConnectivity {
    private final Context context;
    /**
     * Elapsed-realtime milliseconds, set at construction, when enable() turns the radio on, and
     * when a broadcast shows the radio coming on after being off.
     */
    private long enablingTimestamp;
    private final BroadcastReceiver stateReceiver;
    private final WifiManager.WifiLock wifiLock;
    /**
     * True only after enable() itself switched the radio on. It is cleared whenever the radio goes
     * off, so close() disables only a radio that enable() turned on and that has stayed on since.
     */
    private boolean needShutdown;
    private boolean scanPending;
    /**
     * Last known radio state. A second "on" broadcast, such as enabling followed by enabled,
     * therefore does not reset the timestamp.
     */
    private boolean wifiOn;

    public WifiConnectivity(Context context) {
        // The application context is kept because the receivers registered here stay registered
        // until close() or scan completion.
        this.context = context.getApplicationContext();
        this.enablingTimestamp = SystemClock.elapsedRealtime();
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager no lock or receiver exists. needShutdown then stays false, since
        // enable() also needs the manager.
        if (wm != null) {
            this.wifiLock = wm.createWifiLock("WifiConnectivity");
            this.wifiLock.acquire();
            this.stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onWifiStateChanged();
                }
            };
            this.context.registerReceiver(this.stateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            this.wifiOn = isWifiStateOn(wm);
            return;
        }
        this.wifiLock = null;
        this.stateReceiver = null;
    }

    private static boolean isWifiStateOn(WifiManager wm) {
        int state = wm.getWifiState();
        // ENABLING counts as on, so a radio that is already starting is neither enabled again nor
        // timestamped twice.
        return WifiManager.WIFI_STATE_ENABLED == state || WifiManager.WIFI_STATE_ENABLING == state;
    }

    public synchronized void close() {
        if (this.wifiLock != null) {
            this.wifiLock.release();
        }
        if (this.stateReceiver != null) {
            this.context.unregisterReceiver(this.stateReceiver);
        }
        if (this.needShutdown) {
            WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wm.setWifiEnabled(false);
            }
        }
        if (Tracer.isLoggable("WifiConnectivity", Log.DEBUG)) {
            Tracer.d("WifiConnectivity", "close() { mNeedShutdown = " + this.needShutdown + " }");
        }
    }

    public synchronized void enable() {
        // A non-zero airplane_mode_on setting means airplane mode is on, and nothing is attempted.
        if (Settings.System.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0) {
            Tracer.d("WifiConnectivity", "In airplane mode");
        } else {
            WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            // The timestamp and owed shutdown are set only when the manager exists, the radio is
            // neither on nor starting, and setWifiEnabled(true) is accepted. Otherwise
            // needShutdown keeps its previous value.
            if (!(wm == null || isWifiStateOn(wm) || !wm.setWifiEnabled(true))) {
                this.enablingTimestamp = SystemClock.elapsedRealtime();
                this.needShutdown = true;
            }
            if (Tracer.isLoggable("WifiConnectivity", Log.DEBUG)) {
                Tracer.d("WifiConnectivity", "enable() { mNeedShutdown = " + this.needShutdown + ", mEnablingTimestamp = " + this.enablingTimestamp + " }");
            }
        }
    }

    public synchronized long getEnablingTimestamp() {
        return this.enablingTimestamp;
    }

    public boolean isSavedNetworkInRange() {
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return false;
        }
        List<ScanResult> results;
        try {
            // Any exception, a null list or an empty list all give false before the saved networks
            // are read.
            results = wm.getScanResults();
            if (results == null) {
                return false;
            }
            if (results.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        List<WifiConfiguration> savedNetworks = wm.getConfiguredNetworks();
        if (savedNetworks != null) {
            for (WifiConfiguration network : savedNetworks) {
                // Disabled networks are skipped
                if (1 != network.status) {
                    String ssid = network.SSID;
                    // Saved SSIDs may be wrapped in quotes
                    if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        // For example, a saved SSID of "Home" with its quotes becomes Home, which
                        // then matches a scan result's SSID of Home.
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    for (ScanResult result : results) {
                        if (ssid != null && ssid.equals(result.SSID)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public synchronized boolean isConnectedToWifi() {
        NetworkInfo networkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only an active, connected network of type Wi-Fi counts, so a connected mobile network
        // gives false.
        return networkInfo != null && networkInfo.isConnected() && ConnectivityManager.TYPE_WIFI == networkInfo.getType();
    }

    public boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        return wm != null && isWifiStateOn(wm);
    }

    public synchronized boolean isScanning() {
        return this.scanPending;
    }

    protected synchronized void onScanFinished(BroadcastReceiver receiver) {
        try {
            // A failed unregister is only logged, so scanPending is still cleared and waiters are
            // still woken.
            this.context.unregisterReceiver(receiver);
        } catch (Exception ex) {
            Tracer.w("WifiConnectivity", "onWifiScanFinished()", ex);
        }
        this.scanPending = false;
        // Wakes any thread waiting on this object for isScanning() to turn false.
        notifyAll();
    }

    protected synchronized void onWifiStateChanged() {
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if (isWifiStateOn(wm)) {
                if (!this.wifiOn) {
                    this.enablingTimestamp = SystemClock.elapsedRealtime();
                    this.wifiOn = true;
                    Tracer.d("WifiConnectivity", "onWifiStateChanged(on)");
                }
            } else {
                // Once the radio is off for any reason, close() has nothing left to undo.
                this.needShutdown = false;
                this.wifiOn = false;
                Tracer.d("WifiConnectivity", "onWifiStateChanged(off)");
            }
        }
    }

    public synchronized void scan() {
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // A scan starts only when the radio is on or starting, the device is not already connected
        // to Wi-Fi, and no scan is outstanding.
        if (!(wm == null || !isWifiStateOn(wm) || isConnectedToWifi() || this.scanPending)) {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    onScanFinished(this);
                }
            };
            this.context.registerReceiver(receiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
            // The result of startScan becomes the pending flag. A rejected start removes the
            // receiver right away so that it does not stay registered.
            this.scanPending = wm.startScan();
            if (!this.scanPending) {
                this.context.unregisterReceiver(receiver);
            }
        }
    }
}
