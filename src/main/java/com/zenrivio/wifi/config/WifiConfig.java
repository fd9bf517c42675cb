package com.zenrivio.wifi.config;

import com.zenrivio.android.storage.ConfigFile;

/**
 * The Wi-Fi protection settings storage ("wifi.settings"), as WifiConfigProvider hands it out.
 */
public interface WifiConfig extends ConfigFile {
}
