package com.zenrivio.wifi.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Wi-Fi protection's configurable values (promotion link and package, share threshold) and
 * the choices the pop-ups remember.
 */
public final class WifiConfigValues {
    private WifiConfigValues() {
    }

    public static SharedPreferences getInstance(Context context) {
        return context.getApplicationContext().getSharedPreferences("wifi_config_values", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getInstance(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getInstance(context).getString(key, defaultValue);
    }
}
