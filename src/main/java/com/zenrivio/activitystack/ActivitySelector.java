package com.zenrivio.activitystack;

import android.app.Activity;

/**
 * Chooses activities of the app's stack.
 */
public interface ActivitySelector {
    boolean select(Activity activity);
}
