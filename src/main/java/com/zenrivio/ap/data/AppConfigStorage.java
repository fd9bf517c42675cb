package com.zenrivio.ap.data;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.NamedPrefStorage;
import com.zenrivio.android.storage.SettingsStorage;

/** The app privacy config ("com.zenrivio.ap.cfg") that APStorageAgent supplies; the static calls read it by key. */
public class AppConfigStorage extends NamedPrefStorage {
    static final String NAME = "com.zenrivio.ap.cfg";

    public AppConfigStorage(Context context, String name) {
        super(context, name);
    }

    private static SettingsStorage storage(Context context) {
        return (SettingsStorage) new ConfigStorage(context).getStorage(NAME);
    }

    public static int getInt(Context context, String key, int defValue) {
        return storage(context).getInt(key, defValue);
    }

    public static void clear(Context context) {
        storage(context).transaction().clear().commit();
    }
}
