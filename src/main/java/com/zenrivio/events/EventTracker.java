package com.zenrivio.events;

import android.content.Context;

import com.zenrivio.preferences.PreferenceReader;

/**
 * The user's milestones (such as "user_registered"), as the app records them in its preferences.
 */
public class EventTracker {

    public static boolean hasEvent(Context context, String event) {
        return PreferenceReader.getBoolean(context, event);
    }
}
