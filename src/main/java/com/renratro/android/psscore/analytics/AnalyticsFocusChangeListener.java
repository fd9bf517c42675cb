/*
 * Reports to the tracker only when a view gains focus, never when it loses focus. The one tracker
 * passed in is used for every view this listener is attached to.
 */
package com.renratro.android.psscore.analytics;

import android.view.View;

public class AnalyticsFocusChangeListener implements View.OnFocusChangeListener {
    private UITracker mAnalyticsTracker;

    public AnalyticsFocusChangeListener(UITracker tracker) {
        mAnalyticsTracker = tracker;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mAnalyticsTracker.onFocus(v);
        }
    }
}
