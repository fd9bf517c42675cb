package com.renratro.android.servicecommon.ama.reporting;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.ama.survey.reporting.Survey;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the surveys loaded from their definitions that the user has still to take, and when a
 * survey put off ("remind me later") may be shown again.
 */
public final class ReportingManager
{
    private static ReportingManager instance;

    private final SharedPreferences prefs;
    private final Context context;
    private final List<Survey> surveys = new ArrayList<Survey>();

    private ReportingManager(Context context)
    {
        this.context = context;
        this.prefs = context.getSharedPreferences("survey_reporting", Context.MODE_PRIVATE);
    }

    public static synchronized ReportingManager getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new ReportingManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Forgets the loaded surveys, before the definitions are loaded again. */
    public synchronized void clearPending()
    {
        surveys.clear();
    }

    /** A survey is pending until the user has taken it or asked to see no more. */
    public boolean isPending(int surveyId)
    {
        return !AppSettings.getInstance(context).getBoolean(Survey.PROPERTY_SURVEY_TAKEN_SHOW_NO_MORE);
    }

    public synchronized void addSurvey(Survey survey)
    {
        surveys.add(survey);
    }

    public synchronized List<Survey> getSurveys()
    {
        return new ArrayList<Survey>(surveys);
    }

    /** How long, in seconds from the remind time, the survey is put off. */
    public void setRemindDelay(Survey survey, int seconds)
    {
        prefs.edit().putInt("remind_delay_" + survey.getID(), seconds).apply();
    }

    /** When, in milliseconds, the user asked to be reminded later. */
    public void setRemindTime(Survey survey, long millis)
    {
        prefs.edit().putLong("remind_time_" + survey.getID(), millis).apply();
    }

    /** True unless the survey was put off and its delay has not passed yet. */
    public boolean isRemindDue(Survey survey, long now)
    {
        long remindTime = prefs.getLong("remind_time_" + survey.getID(), 0);
        return now >= remindTime + prefs.getInt("remind_delay_" + survey.getID(), 0) * 1000L;
    }
}
