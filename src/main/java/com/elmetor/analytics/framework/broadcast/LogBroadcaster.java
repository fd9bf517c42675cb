package com.elmetor.analytics.framework.broadcast;

import android.util.Log;

import org.json.JSONObject;

/**
 * The broadcaster used when the configuration names none: each hit goes to the Android log as
 * JSON (the analytics collection server can't be reached from here).
 */
public class LogBroadcaster implements IBroadcaster {
    @Override
    public void broadcast(ITrackingItem item) {
        Log.i("Broadcaster", new JSONObject(item.getData()).toString());
    }
}
