/*
 * Keeps the launch source given to startReporting. On reportLaunch it sends a "Launch" analytics
 * event with that source, or with an empty string if none was set. Both methods are synchronized,
 * so the report reads the last source set.
 */
package com.renratro.android.servicecommon.ama.reporting;

import android.content.Context;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;

/**
 * Reports the program's launches, with where the launch came from.
 */
public class ReportingService
{
    private String launchSource;

    public synchronized void startReporting(Context context, String launchSource)
    {
        this.launchSource = launchSource;
    }

    public synchronized void reportLaunch(Context context)
    {
        Analytics.Instance.createDispatcher("Reporting").dispatch("Launch",
                new AnalyticsParam("source", launchSource == null ? "" : launchSource));
    }
}
