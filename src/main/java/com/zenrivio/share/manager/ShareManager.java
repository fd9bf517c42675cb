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

    /** One of the share settings (e.g. "enabled"), or the default when unset. */
    public static boolean getBooleanSetting(Context context, String key, boolean defValue) {
        return getInstance(context).prefs.getBoolean(key, defValue);
    }

    /** A feature's share state: its events so far and the count after which sharing is offered. */
    public static final class ShareInfo {
        final long events;
        final int threshold;

        ShareInfo(long events, int threshold) {
            this.events = events;
            this.threshold = threshold;
        }
    }

    /** Counts the feature's new events and tells where its share invitation stands. */
    public static ShareInfo getShareInfo(Context context, String feature, long newEvents) {
        SharedPreferences prefs = getInstance(context).prefs;
        long events = prefs.getLong(feature + ".events", 0) + newEvents;
        prefs.edit().putLong(feature + ".events", events).apply();
        return new ShareInfo(events, prefs.getInt(feature + ".threshold", 0));
    }

    public static boolean isShareAvailable(ShareInfo info) {
        return info.threshold > 0 && info.events >= info.threshold;
    }

    /** Counts one event of the feature towards its share invitation. */
    public void triggerShare(String feature) {
        long events = prefs.getLong(feature + ".events", 0) + 1;
        prefs.edit().putLong(feature + ".events", events).apply();
    }

    /** The feature has had the events after which sharing is offered. */
    public boolean isShareEnabled(String feature) {
        return isShareAvailable(new ShareInfo(prefs.getLong(feature + ".events", 0), prefs.getInt(feature + ".threshold", 0)));
    }
}
