package com.zenrivio.vsm;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * The threats the user chose to keep (trust) from the threat screens, by threat key.
 */
public final class FileTrustManager {
    private static FileTrustManager instance;
    private final SharedPreferences prefs;

    private FileTrustManager(Context context) {
        prefs = context.getSharedPreferences("vsm.file_trust", Context.MODE_PRIVATE);
    }

    public static synchronized FileTrustManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileTrustManager(context.getApplicationContext());
        }
        return instance;
    }

    public void trust(String key) {
        if (key != null) {
            prefs.edit().putBoolean(key, true).apply();
        }
    }

    public void untrust(String key) {
        if (key != null) {
            prefs.edit().remove(key).apply();
        }
    }

    public boolean isTrusted(String key) {
        return key != null && prefs.getBoolean(key, false);
    }

    public void remove(Threat threat) {
        untrust(threat.getKey());
    }

    private static final String DELETED = "#deleted";

    /** A threat the user deleted from the threat list. */
    public void countDeleted() {
        prefs.edit().putLong(DELETED, prefs.getLong(DELETED, 0) + 1).apply();
    }

    /** The threats the user deleted since the last scan ended. */
    public long getDeletedThreatCount() {
        return prefs.getLong(DELETED, 0);
    }

    public void resetDeletedThreatCount() {
        prefs.edit().remove(DELETED).apply();
    }
}
