package com.zenrivio.android.debug;

import android.util.Log;
import com.zenrivio.android.logging.Logger;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Counts the live objects of each tag while debug logging is on (to find leaks).
 */
public final class ObjectTracker {
    private static final String TAG = "ObjectTracker";
    private static final Map<Object, String> sObjects = new WeakHashMap<Object, String>();

    private ObjectTracker() {
    }

    public static void track(Object object, String tag) {
        if (!Logger.isLoggable(TAG, Log.DEBUG)) {
            return;
        }
        int live = 0;
        synchronized (sObjects) {
            sObjects.put(object, tag);
            for (String t : sObjects.values()) {
                if (tag.equals(t)) {
                    live++;
                }
            }
        }
        Logger.debug(TAG, tag + ": " + live + " live");
    }
}
