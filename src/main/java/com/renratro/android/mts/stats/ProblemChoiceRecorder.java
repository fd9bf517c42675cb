package com.renratro.android.mts.stats;

import android.content.Context;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;

/**
 * Reports which problem the user chose after a health scan (0 battery, 1 slow, 2 freezing), with
 * the scan's action id.
 */
public final class ProblemChoiceRecorder
{
    private static ProblemChoiceRecorder instance;
    private final Context appContext;

    private ProblemChoiceRecorder(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static synchronized ProblemChoiceRecorder getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new ProblemChoiceRecorder(context);
        }
        return instance;
    }

    public void recordProblem(String actionId, int problemId)
    {
        Analytics.Instance.createDispatcher("HealthScan").dispatch("ProblemChosen",
                new AnalyticsParam("action_id", actionId == null ? "" : actionId),
                new AnalyticsParam("problem", problemId));
    }

    /** Reports a support call placed from the menu, with the account it came from. */
    public void record(String accountId)
    {
        Analytics.Instance.createDispatcher("Support").dispatch("CallFromMenu",
                new AnalyticsParam("account_id", accountId == null ? "" : accountId));
    }

    /** Reports a step taken on the scan results, with the scan's action id. */
    public void recordEvent(String actionId, String event)
    {
        Analytics.Instance.createDispatcher("HealthScan").dispatch(event,
                new AnalyticsParam("action_id", actionId == null ? "" : actionId));
    }
}
