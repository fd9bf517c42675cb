/*
 * Gives two views of the "wifi.settings" storage: a SettingsStorage from ConfigStorage, and a
 * WifiConfig backed by ContextPrefStorage on the application context.
 */
package com.zenrivio.wifi.config;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.android.storage.SettingsStorage;

/**
 * The Wi-Fi protection settings ("wifi.settings", e.g. "WiFiprotection").
 */
public final class WifiConfigProvider {
    private WifiConfigProvider() {
    }

    public static SettingsStorage getInstance(Context context) {
        // The cast requires ConfigStorage to return a SettingsStorage for this name; anything else
        // throws ClassCastException.
        return (SettingsStorage) new ConfigStorage(context).getStorage("wifi.settings");
    }

    /** The same settings, as a WifiConfig. */
    public static WifiConfig getConfig(Context context) {
        return new Settings(context.getApplicationContext());
    }

    private static final class Settings extends ContextPrefStorage implements WifiConfig {
        Settings(Context context) {
            super(context, "wifi.settings");
        }
    }
}
