package com.zenrivio.wifiprotection;

import android.text.format.Formatter;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.SettingsStorage;

/**
 * What the Wi-Fi protection has protected: the bytes that went through it on untrusted networks and
 * the traffic scans it ran.
 */
public final class WifiProtectionManager {

    private static final WifiProtectionManager sInstance = new WifiProtectionManager();

    private WifiProtectionManager() {
    }

    public static WifiProtectionManager getInstance() {
        return sInstance;
    }

    public long getProtectedBytes() {
        return getStorage().getLong("protected_bytes", 0);
    }

    /** How many times the traffic on a network was scanned. */
    public long getTrafficScanCount() {
        return getStorage().getLong("traffic_scan_count", 0);
    }

    private SettingsStorage getStorage() {
        return (SettingsStorage) new ConfigStorage(ConfigStorage.getAppContext()).getStorage("wifi.protection");
    }

    /** The protected bytes as a size to read (e.g. "1.2 MB"). */
    public String getProtectedText() {
        return Formatter.formatShortFileSize(ConfigStorage.getAppContext(), getProtectedBytes());
    }
}
