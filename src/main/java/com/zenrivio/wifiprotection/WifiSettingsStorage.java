package com.zenrivio.wifiprotection;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The Wi-Fi protection's own settings store: the black and white lists, the switches and the ARP
 * scan duration.
 */
public class WifiSettingsStorage extends ContextPrefStorage {
    static final String NAME = "com.zenrivio.wifi.cfg.wave";

    public WifiSettingsStorage(Context context, String name) {
        super(context, name);
    }

    public static ContextPrefStorage get(Context context) {
        return (ContextPrefStorage) new ConfigStorage(context).getStorage(NAME);
    }

    public static int getIntSetting(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static void resetSettings(Context context) {
        get(context).edit().clear().commit();
    }
}
