/*
 * Returns a random UUID created on the first call and kept in the cloudscan preferences, so the
 * same id comes back until the app's data is cleared.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The cloud scan client's id: made once per install and kept.
 */
public final class CloudScanUtils {

    private CloudScanUtils() {
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different id.
     */
    public static synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cloudscan", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", id).apply();
        }
        return id;
    }
}
