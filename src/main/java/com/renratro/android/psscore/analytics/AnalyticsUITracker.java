/*
 * Turns UI lifecycle events, clicks and focus changes into named analytics events and sends them
 * through one injected dispatcher. Action and view or name clicks put the caller's filters on the
 * dispatcher returned by createScopedDispatcher, not on the shared one. Lifecycle, menu item and
 * focus events go straight to the shared dispatcher. Views and menu items are named by their
 * resource entry name. Errors while dispatching are caught and dropped. After onDestroyed the
 * dispatcher is null: guarded calls then drop their events, while setFilter throws.
 */
package com.renratro.android.psscore.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;

import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.analytics.AnalyticsFilter;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUITracker implements UITracker {

    /**
     * Shared dispatcher from the constructor; onDestroyed sets it to null.
     */
    private AnalyticsDispatcher mAnalyticsDispatcher;

    public AnalyticsUITracker(AnalyticsDispatcher analyticsDispatcher) {
        mAnalyticsDispatcher = analyticsDispatcher;
    }

    @Override
    public void onAction(String action, AnalyticsParam... params) {
        // An empty map means the scoped dispatcher gets no extra filters.
        onAction(action, new HashMap<String, AnalyticsFilter>(), params);
    }

    @Override
    public void onAction(String action, Map<String, AnalyticsFilter> filters, AnalyticsParam... params) {
        try {
            // The filters go on the returned dispatcher, so they only affect this one event and
            // are not added to mAnalyticsDispatcher.
            AnalyticsDispatcher dispatcher = createScopedDispatcher(null, filters);
            dispatcher.dispatch(action, params);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public void onStarted() {
        try {
            mAnalyticsDispatcher.dispatch("View");
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public void onStopped() {
        try {
            mAnalyticsDispatcher.dispatch("Closed");
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public void onCreated() {

    }

    @Override
    public void onDestroyed() {
        // After this, calls inside a try block catch the resulting NullPointerException and send
        // nothing. setFilter is not guarded, and getDispatcher returns null.
        mAnalyticsDispatcher = null;
    }

    @Override
    public void onClick(String name, AnalyticsParam... params) {
        onClick(name, new HashMap<String, AnalyticsFilter>(), params);
    }

    @Override
    public void onClick(String name, Map<String, AnalyticsFilter> filters, AnalyticsParam... params) {
        try {
            AnalyticsDispatcher dispatcher = createScopedDispatcher(null, filters);
            // A name of "save" is dispatched as "Click_save".
            dispatcher.dispatch("Click_" + name, params);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public void onClick(View v, AnalyticsParam... params) {
        onClick(v, new HashMap<String, AnalyticsFilter>(), params);
    }

    @Override
    public void onClick(View v, Map<String, AnalyticsFilter> filters, AnalyticsParam... params) {
        try {
            // getResourceEntryName throws Resources.NotFoundException when the view has no id
            // resource. The catch below drops the click.
            String name = getNameForAnalytics(v);
            // Goes through the String overload, so the filters are applied and the event gets the
            // "Click_" prefix.
            onClick(name, filters, params);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public void onClick(MenuItem menuItem, Context context, AnalyticsParam... params) {
        try {
            CharSequence name = getNameForAnalytics(menuItem, context);
            // Uses no per-call filters. An item with entry name "refresh" is sent as
            // "Click_MenuItem_refresh".
            mAnalyticsDispatcher.dispatch("Click_MenuItem_" + name, params);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public void onFocus(View v, AnalyticsParam... params) {
        try {
            String name = getNameForAnalytics(v);
            mAnalyticsDispatcher.dispatch("Focus_" + name, params);
        } catch (Exception e) {
            // analytics failures are ignored
        }
    }

    @Override
    public UITracker setFilter(String name, AnalyticsFilter filter) {
        // Unlike the per-call filters, this filter stays on the shared dispatcher for all later
        // events. It returns this so calls can be chained.
        mAnalyticsDispatcher.putFilter(name, filter);
        return this;
    }

    public AnalyticsDispatcher getDispatcher() {
        return mAnalyticsDispatcher;
    }

    private String getNameForAnalytics(View v) {
        Resources r = v.getResources();
        int id = v.getId();
        return r.getResourceEntryName(id);
    }

    private CharSequence getNameForAnalytics(MenuItem menuItem, Context context) {
        Resources r = context.getResources();
        int id = menuItem.getItemId();
        return r.getResourceEntryName(id);
    }

    /**
     * Every caller in this class passes a null scope.
     */
    private AnalyticsDispatcher createScopedDispatcher(String scope, Map<String, AnalyticsFilter> filters) {
        AnalyticsDispatcher dispatcher = mAnalyticsDispatcher.createScopedDispatcher(scope);

        for (Map.Entry<String, AnalyticsFilter> entry : filters.entrySet()) {
            dispatcher.putFilter(entry.getKey(), entry.getValue());
        }

        return dispatcher;
    }

}
