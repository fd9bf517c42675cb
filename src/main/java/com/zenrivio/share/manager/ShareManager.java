package com.zenrivio.share.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The invitation to share the app: kept per feature, with the count of that feature's events after
 * which it is offered.
 */
public final class ShareManager {
    private static ShareManager instance;
    private final SharedPreferences prefs;

    private ShareManager(Context context) {
        prefs = context.getSharedPreferences("share.manager", Context.MODE_PRIVATE);
    }

    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setThreshold(String feature, int threshold) {
        prefs.edit().putInt(feature + ".threshold", threshold).apply();
    }
}
