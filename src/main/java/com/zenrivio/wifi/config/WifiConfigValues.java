package com.zenrivio.wifi.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The Wi-Fi protection's configurable values (promotion link and package, share threshold) and
 * the choices the pop-ups remember; also the storage "com.zenrivio.wifi.cfg" that WiFiStorageAgent
 * offers.
 */
public class WifiConfigValues extends ContextPrefStorage {
    public static final String NAME = "com.zenrivio.wifi.cfg";

    public WifiConfigValues(Context context) {
        super(context, NAME);
    }

    public static SharedPreferences getInstance(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getInstance(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getInstance(context).getString(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        getInstance(context).edit().remove(key).apply();
    }
}
