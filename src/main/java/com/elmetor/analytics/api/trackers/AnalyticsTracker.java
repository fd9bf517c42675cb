/*
 * A tracker that stamps a hit with its type label and name under the Keys field names. A screen
 * field can be added by chaining.
 */
package com.elmetor.analytics.api.trackers;

import android.content.Context;

import com.elmetor.analytics.api.Keys;
import com.elmetor.analytics.framework.Tracker;

/**
 * A named hit of one type.
 */
public class AnalyticsTracker extends Tracker {
    public enum AnalyticsTrackerType {
        SCREEN("Screen"), EVENT("Event"), USER_ATTRIBUTE("User_Attribute");

        public final String value;

        AnalyticsTrackerType(String value) {
            this.value = value;
        }
    }

    public AnalyticsTracker(AnalyticsTrackerType type, String name) {
        add(Keys.TYPE.value, type.value);
        add(Keys.NAME.value, name);
    }

    /**
     * The older form that takes a Context. It fills the same two fields after handing the context
     * to Tracker.
     */
    @Deprecated
    public AnalyticsTracker(Context context, AnalyticsTrackerType type, String name) {
        super(context);
        add(Keys.TYPE.value, type.value);
        add(Keys.NAME.value, name);
    }

    /**
     * Returns this, so it chains onto the constructor.
     */
    public AnalyticsTracker screen(String screen) {
        add(Keys.SCREEN.value, screen);
        return this;
    }
}
