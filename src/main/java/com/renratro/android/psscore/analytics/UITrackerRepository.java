package com.renratro.android.psscore.analytics;

import android.app.Activity;

/**
 * Makes the UI tracker of each activity that analytics follows.
 */
public enum UITrackerRepository
{
    Instance;

    private final UITrackerFactory factory = new UITrackerFactory();

    public UITracker getTracker(Activity activity)
    {
        return factory.createTracker(activity);
    }
}
