package com.zenrivio.activitystack;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.ixsarix.utils.QuaveVexIntents;

/**
 * Clears the app's task stack and starts what the target names.
 */
public class ActivityStackLauncher extends ActivityStackDelegate {

    private final Context context;

    public ActivityStackLauncher(Context context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    public void clear(StackScope scope) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }

    public void launch(ActivityStackTarget target) {
        clear(StackScope.ALL);
        Intent intent = null;
        if (target == ActivityStackTarget.DEFAULT) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        } else if (target == ActivityStackTarget.ROOT) {
            intent = QuaveVexIntents.SHOW_SPLASH.getIntentObj(context);
        }
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /** Starts an activity from outside any activity; with newTask in a task of its own. */
    public void startActivity(Intent intent, boolean newTask) {
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Brings the entry's activity to the top of the app's stack: the activities started after it finish. */
    public void launch(com.zenrivio.activitystack.entries.ActivityEntry entry) {
        new ActivityStackDelegate(context).finishActivities(ActivityStackDelegate.startedAfter(entry.getActivity()));
    }

    /** The start time of this session of the app's screens. */
    public long getLastStartTime() {
        return getSessionStartTime();
    }
}
