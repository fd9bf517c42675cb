/*
 * Events wait in memory as four-string arrays until flush sends each to the dispatcher made for
 * its category. getInstance keeps one instance per application context, and a new context replaces
 * it. Every method is synchronized, so track and flush may run on different threads.
 */
package com.renratro.android.verizon.vmsp.tracking;

import android.content.Context;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup-screen events (event, label, category, duration), kept until flushed to the analytics
 * dispatcher of their category.
 */
public final class Tracker
{
    private static Tracker instance;
    private final Context appContext;
    /**
     * Each entry is {event, label, category, value as decimal text}, and flush reads these indexes
     * in that order.
     */
    private final List<String[]> pending = new ArrayList<String[]>();

    private Tracker(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static synchronized Tracker getInstance(Context context)
    {
        // A new instance starts with an empty queue, so events queued on the replaced one are not
        // flushed through getInstance.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new Tracker(context);
        }
        return instance;
    }

    public synchronized void track(String event, String label, String category, long value)
    {
        pending.add(new String[] { event, label, category, String.valueOf(value) });
    }

    public synchronized void flush()
    {
        for (String[] event : pending)
        {
            Analytics.Instance.createDispatcher(event[2]).dispatch(event[0],
                    new AnalyticsParam("label", event[1] == null ? "" : event[1]),
                    new AnalyticsParam("value", event[3]));
        }
        // If a dispatch throws, this clear is not reached and every event stays queued, including
        // those already dispatched.
        pending.clear();
    }
}
