package com.zenrivio.pinmanager;


import com.zenrivio.wsstorage.SettingsStore;

/**
 * The app's PIN as the PIN screens keep it (the hash that PINUtils checks).
 */
public class PinManager {

    /** A PIN has been set. */
    public static boolean isPinSet() {
        return SettingsStore.getInstance(null).getPinHash().length() > 0;
    }
}
