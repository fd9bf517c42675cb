/*
 * Keeps a running count of blocked sites in a private preference file and sends each block to
 * analytics as a SiteBlocked event carrying the new total.
 */
package com.renratro.android.verizon.vmsp.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;

/**
 * Counts the dangerous sites that were blocked, and reports each to analytics with the count.
 */
public final class AnalyticsHelper
{
    private final SharedPreferences prefs;

    private AnalyticsHelper(Context context)
    {
        prefs = context.getSharedPreferences("vmsp_analytics", Context.MODE_PRIVATE);
    }

    public static AnalyticsHelper getInstance(Context context)
    {
        // Each call builds a new helper, but every helper opens the same preference file through
        // the application context, so the count carries across calls.
        return new AnalyticsHelper(context.getApplicationContext());
    }

    public void update()
    {
        // Starts from 0 when nothing is stored, so the first block reports 1.
        int blocked = prefs.getInt("blocked_sites", 0) + 1;
        prefs.edit().putInt("blocked_sites", blocked).apply();
        Analytics.Instance.createDispatcher("SafeBrowsing").dispatch("SiteBlocked", new AnalyticsParam("BlockedSites", blocked));
    }
}
