/*
 * Names the identity settings store and gives static, key-based reads and writes on it. Each
 * static call looks the store up again through ConfigStorage, and each write commits a transaction
 * that holds just the one key it was given.
 */
package com.zenrivio.identity.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.android.storage.SettingsStorage;

/**
 * The identity settings ("dws.cfg"), kept in the encrypted preferences that
 * DWMConfigStorageAgent opens. The static calls read and write it by key.
 */
public class IdentityPreferences extends ContextPrefStorage {
    public static final String NAME = "dws.cfg";

    public IdentityPreferences(Context context, SharedPreferences prefs) {
        super(context, NAME, prefs);
    }

    /**
     * Casts whatever ConfigStorage hands back under NAME to SettingsStorage, so a store of any
     * other type registered under that name fails here with ClassCastException.
     */
    static SettingsStorage storage(Context context) {
        return (SettingsStorage) new ConfigStorage(context).getStorage(NAME);
    }

    public static String getString(Context context, String key, String defValue) {
        return storage(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        storage(context).transaction().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return storage(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        storage(context).transaction().putInt(key, value).commit();
    }
}
