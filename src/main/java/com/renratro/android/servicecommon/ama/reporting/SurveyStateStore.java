package com.renratro.android.servicecommon.ama.reporting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per survey id, the event it was triggered for, once its definition has been loaded.
 */
public final class SurveyStateStore
{
    private static SurveyStateStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SurveyStateStore(Context context)
    {
        this.context = context;
        this.prefs = context.getSharedPreferences("survey_state", Context.MODE_PRIVATE);
    }

    public static synchronized SurveyStateStore getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new SurveyStateStore(context.getApplicationContext());
        }
        return instance;
    }

    /** A survey can be triggered once: when none is stored for it yet. */
    public boolean isSurveyEligible(int surveyId)
    {
        return getTrigger(surveyId) == null;
    }

    public void markTriggered(int surveyId, String triggerValue)
    {
        prefs.edit().putString("trigger_" + surveyId, triggerValue).apply();
    }

    /** The event the survey waits for, or null. */
    public String getTrigger(int surveyId)
    {
        return prefs.getString("trigger_" + surveyId, null);
    }
}
