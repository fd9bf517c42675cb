/*
 * Holds ready-made selectors; the class itself is never instantiated.
 */
package com.zenrivio.activitystack;

import android.app.Activity;

/**
 * The common activity selectors.
 */
public final class ActivitySelectors {
    private ActivitySelectors() {
    }

    /** Every activity. */
    public static final ActivitySelector Any = new ActivitySelector() {
        @Override
        public boolean select(Activity activity) {
            // With this selector, finishActivities finishes every live activity that is not
            // already finishing.
            return true;
        }
    };
}
