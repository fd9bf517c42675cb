/*
 * Application-wide lifecycle callbacks that give each activity a tracker when it is created and
 * forward its created, started, stopped and destroyed events to that tracker. Trackers are kept in
 * a concurrent map keyed by the activity's hashCode, so later callbacks find the same tracker, and
 * the destroy callback removes the entry. Every handled callback swallows exceptions, so an
 * analytics failure does not propagate into the activity's lifecycle. Paused, resumed and
 * save-state events are ignored.
 */
package com.renratro.android.psscore.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

@TargetApi(14)
public class AnalyticsActivityLIfecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * An entry lives from onActivityCreated until onActivityDestroyed. Activities created before
     * these callbacks were registered have no entry and are skipped by the null checks.
     */
    private ConcurrentHashMap<Integer, UITracker> mLiveActivitiesTrackers = new ConcurrentHashMap<Integer, UITracker>();


    private UITracker getActivityTracker(Activity activity) {
        return mLiveActivitiesTrackers.get(activity.hashCode());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            UITracker tracker = UITrackerRepository.Instance.getTracker(activity);
            // Stored before onCreated runs, so a throwing onCreated still leaves the tracker
            // registered for later events.
            mLiveActivitiesTrackers.put(activity.hashCode(), tracker);

            tracker.onCreated();
        } catch(Exception e) {
            // Analytics failures are ignored
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            UITracker tracker = getActivityTracker(activity);
            if(tracker != null) {
                tracker.onDestroyed();
                // Removal happens only after onDestroyed succeeds; if onDestroyed throws, the
                // entry stays in the map.
                mLiveActivitiesTrackers.remove(activity.hashCode());
            }
        } catch(Exception e) {
            // Analytics failures are ignored
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            UITracker tracker = getActivityTracker(activity);
            if (tracker != null) {
                tracker.onStarted();
            }
        } catch(Exception e) {
            // Analytics failures are ignored
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            UITracker tracker = getActivityTracker(activity);
            if (tracker != null) {
                tracker.onStopped();
            }
        } catch(Exception e) {
            // Analytics failures are ignored
        }
    }
}
