package com.zenrivio.activitystack.entries;

import android.app.Activity;

/**
 * An activity of the app's stack, as a place that ActivityStackLauncher can bring the user back to.
 */
public class ActivityEntry {
    private final Activity mActivity;

    public ActivityEntry(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
