package com.zenrivio.android.security.store;

import android.content.Context;

/**
 * Values kept under keys, readable only through the device's key store.
 */
public interface MMSSecureKeyStore {
    /** Prepares the key store; false when it can't be used. */
    boolean initialize(Context context);

    /** The value kept under key, or null. */
    String get(String key);

    void store(String key, String value);

    void remove(String key);
}
