package com.zenrivio.network;

import android.content.Context;
import android.os.SystemClock;

/**
 * Turns Wi-Fi on and looks for a network to join: scans until the device is on Wi-Fi, the time is
 * up or the scan is cancelled (WifiConnectivity does the work).
 */
public class NetworkScanner {
    private final WifiConnectivity wifi;
    private volatile boolean cancelled;

    public NetworkScanner(Context context) {
        wifi = new WifiConnectivity(context);
    }

    /** Blocks for at most timeoutMs. */
    public void scan(long timeoutMs) {
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        wifi.enable();
        synchronized (wifi) {
            for (long left = timeoutMs; !cancelled && !wifi.isConnectedToWifi() && left > 0;
                    left = end - SystemClock.elapsedRealtime()) {
                if (wifi.isWifiEnabled() && !wifi.isScanning()) {
                    wifi.scan();
                }
                try {
                    wifi.wait(Math.min(1000L, left));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void cancel() {
        cancelled = true;
        synchronized (wifi) {
            wifi.notifyAll();
        }
    }

    public void close() {
        wifi.close();
    }
}
