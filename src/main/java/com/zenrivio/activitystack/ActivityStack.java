package com.zenrivio.activitystack;

/**
 * The app's live activities (its session: from the first one created to the last one destroyed).
 */
public interface ActivityStack {
    /** When the current session began (0: no activity is alive). */
    long getSessionStartTime();

    /** Finishes the live activities that the selector chooses. */
    void finishActivities(ActivitySelector selector);

    /** How many of the app's activities are alive. */
    int getStackSize();

    /** Brings the app's task, with its top activity, to the front. */
    void bringToFront();

    /** Starts the activity on top of the live activities; with newTask, or when none is alive, in a task of its own. */
    void startActivityInStack(android.content.Intent intent, boolean newTask);
}
