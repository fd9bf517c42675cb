package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;

/**
 * Strings the reports carry.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The branding id ("bid") kept from the install referrer, or "" when there is none.
     */
    public static String getChannelBranding(Context context) {
        ConfigFile brandingCfgFile = (ConfigFile) new ConfigStorage(context).getStorage("branding.referrer");
        return brandingCfgFile == null ? "" : brandingCfgFile.getString("bid", "");
    }
}
