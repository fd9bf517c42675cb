package com.zenrivio.wifiprotection;

import android.text.format.Formatter;

import com.zenrivio.android.storage.ConfigStorage;

/**
 * What the Wi-Fi protection has protected: the bytes that went through it on untrusted networks.
 */
public final class WifiProtectionManager {

    private static final WifiProtectionManager sInstance = new WifiProtectionManager();

    private WifiProtectionManager() {
    }

    public static WifiProtectionManager getInstance() {
        return sInstance;
    }

    public long getProtectedBytes() {
        return ((com.zenrivio.android.storage.SettingsStorage) new ConfigStorage(ConfigStorage.getAppContext())
                .getStorage("wifi.protection")).getLong("protected_bytes", 0);
    }

    /** The protected bytes as a size to read (e.g. "1.2 MB"). */
    public String getProtectedText() {
        return Formatter.formatShortFileSize(ConfigStorage.getAppContext(), getProtectedBytes());
    }
}
