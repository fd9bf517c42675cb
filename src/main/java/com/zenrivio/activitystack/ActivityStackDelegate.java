package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's activity stack, kept by ActivityStackPlugin as activities are created and destroyed.
 */
public class ActivityStackDelegate implements ActivityStack {
    private static final List<Activity> sActivities = new ArrayList<Activity>();
    private static long sSessionStartTime = 0;

    public ActivityStackDelegate(Context context) {
    }

    public static void push(Activity activity) {
        synchronized (sActivities) {
            if (sActivities.isEmpty()) {
                sSessionStartTime = SystemClock.elapsedRealtime();
            }
            sActivities.add(activity);
        }
    }

    public static void remove(Activity activity) {
        synchronized (sActivities) {
            sActivities.remove(activity);
            if (sActivities.isEmpty()) {
                sSessionStartTime = 0;
            }
        }
    }

    @Override
    public long getSessionStartTime() {
        synchronized (sActivities) {
            return sSessionStartTime;
        }
    }

    @Override
    public void finishActivities(ActivitySelector selector) {
        List<Activity> activities;
        synchronized (sActivities) {
            activities = new ArrayList<Activity>(sActivities);
        }
        for (Activity activity : activities) {
            if (selector.select(activity) && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Selects the live activities started after that one (none when it is not live). */
    public static ActivitySelector startedAfter(Activity activity) {
        final List<Activity> after = new ArrayList<Activity>();
        synchronized (sActivities) {
            int pos = sActivities.indexOf(activity);
            if (pos >= 0) {
                after.addAll(sActivities.subList(pos + 1, sActivities.size()));
            }
        }
        return new ActivitySelector() {
            @Override
            public boolean select(Activity a) {
                return after.contains(a);
            }
        };
    }
}
