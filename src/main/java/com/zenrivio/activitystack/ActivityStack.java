package com.zenrivio.activitystack;

/**
 * The app's live activities (its session: from the first one created to the last one destroyed).
 */
public interface ActivityStack {
    /** When the current session began (0: no activity is alive). */
    long getSessionStartTime();

    /** Finishes the live activities that the selector chooses. */
    void finishActivities(ActivitySelector selector);
}
