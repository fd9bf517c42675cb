/*
 * Keeps the hash last backed up for each record in the "backup.hashes" preferences, under the key
 * "type:id". A backup asks contains before sending a record and calls store after it, and clear
 * drops every hash of one data type.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The hashes of the records already backed up, by data type and record id, so that a backup
 * sends only what changed.
 */
public class HashStore {
    private static HashStore sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private HashStore(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("backup.hashes", Context.MODE_PRIVATE);
    }

    public static synchronized HashStore getInstance(Context context) {
        // A new application context replaces the cached instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new HashStore(context);
        }
        return sInstance;
    }

    public boolean contains(int id, int type, String hash) {
        // Type 3 and id 42 give the key "3:42". A null hash never matches.
        return hash != null && hash.equals(mPrefs.getString(type + ":" + id, null));
    }

    public void store(int id, int type, String hash) {
        mPrefs.edit().putString(type + ":" + id, hash).apply();
    }

    public void clear(int type) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            // The colon keeps type 1 from removing type 12's keys.
            if (key.startsWith(type + ":")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
