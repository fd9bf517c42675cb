package com.zenrivio.fw.ws;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;

/**
 * Writes the anti-theft settings ("ws.cfg"); its listeners hear each change.
 */
public final class WSSettings {
    private WSSettings() {
    }

    public static void setBoolean(Context context, String key, boolean value) {
        ((ConfigFile) new ConfigStorage(context).getStorage("ws.cfg")).edit().putBoolean(key, value).commit();
    }
}
