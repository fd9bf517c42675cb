/*
 * Records live activities in creation order in one static list that every instance shares;
 * ActivityStackPlugin pushes on create and removes on destroy, and the last entry is the top. The
 * session start time is set when the list goes from empty to one entry and reset to 0 when it
 * empties. Instances keep only an application context, for starts when no activity is alive.
 */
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
    /**
     * Milliseconds since boot from elapsedRealtime, not wall-clock time; guarded by the
     * sActivities lock.
     */
    private static long sSessionStartTime = 0;

    private final Context appContext;

    public ActivityStackDelegate(Context context) {
        // A null context is allowed; startActivityInStack then does nothing while no activity is
        // alive.
        appContext = context != null ? context.getApplicationContext() : null;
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
            // Working on a copy keeps the lock out of the finish calls and shields the loop from
            // push and remove.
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
        // The set is fixed at this call: with the stack A, B, C, startedAfter(B) chooses only C,
        // and activities pushed later are not chosen.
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

    private static Activity top() {
        synchronized (sActivities) {
            return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
        }
    }

    @Override
    public int getStackSize() {
        synchronized (sActivities) {
            return sActivities.size();
        }
    }

    @Override
    public void bringToFront() {
        Activity top = top();
        if (top != null) {
            // REORDER_TO_FRONT moves the top activity's existing instance to the front rather than
            // creating another.
            top.startActivity(new android.content.Intent(top, top.getClass())
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    public void startActivityInStack(android.content.Intent intent, boolean newTask) {
        Activity top = top();
        // With an activity alive, the intent starts from it, in its task unless newTask adds
        // NEW_TASK; with none alive, starting from the application context needs NEW_TASK.
        if (top != null && !newTask) {
            top.startActivity(intent);
        } else if (top != null) {
            top.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (appContext != null) {
            appContext.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
