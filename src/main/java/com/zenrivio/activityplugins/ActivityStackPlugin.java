package com.zenrivio.activityplugins;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.Plugin;

/**
 * Keeps the app's activity stack: each activity joins it when created and leaves it when destroyed.
 */
public class ActivityStackPlugin implements Plugin {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        ActivityStackDelegate.push(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        ActivityStackDelegate.remove(activity);
    }
}
