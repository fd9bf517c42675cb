/*
 * Declares screen-level analytics hooks: lifecycle callbacks, named actions, clicks by name, view
 * or menu item, focus changes, and a chainable filter setter. In AnalyticsUITracker, the overloads
 * that take a filter map apply those filters to one event only.
 */
package com.renratro.android.psscore.analytics;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsFilter;

import java.util.Map;

public interface UITracker {
    void onAction(String name, AnalyticsParam... params);
    void onAction(String name, Map<String, AnalyticsFilter> filters, AnalyticsParam... params);

    void onCreated();
    void onStarted();
    void onStopped();
    void onDestroyed();

    void onClick(String name, AnalyticsParam... params);
    void onClick(String name, Map<String, AnalyticsFilter> filters, AnalyticsParam... params);

    void onClick(View v, AnalyticsParam... params);
    void onClick(View v, Map<String, AnalyticsFilter> filters, AnalyticsParam... params);
    
    void onClick(MenuItem menuItem, Context context, AnalyticsParam... params);
    
    void onFocus(View v, AnalyticsParam... params);

    /**
     * Returns the tracker itself so that several filters can be set in one chain.
     */
    UITracker setFilter(String name, AnalyticsFilter filter);

}
