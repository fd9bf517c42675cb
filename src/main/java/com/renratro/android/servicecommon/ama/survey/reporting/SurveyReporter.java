package com.renratro.android.servicecommon.ama.survey.reporting;

import android.content.Context;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.reporting.models.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports what the user does with a survey (shown, answers, closed, store opened, remind) as
 * analytics events of the scope "Survey", each with the id of the survey last shown.
 */
public final class SurveyReporter
{
    private static SurveyReporter instance;

    private int surveyId;

    private SurveyReporter()
    {
    }

    public static synchronized SurveyReporter getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SurveyReporter();
        }
        return instance;
    }

    public void reportShown(int surveyId, String actionId)
    {
        this.surveyId = surveyId;
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("action_id", actionId);
        report("survey_shown", data);
    }

    public void reportFeedback(List<Parameter> answers)
    {
        Map<String, Object> data = new HashMap<String, Object>();
        for (Parameter answer : answers)
        {
            data.put("question_" + answer.getName(), answer.getValue());
        }
        report("survey_feedback", data);
    }

    public void reportClosed()
    {
        report("survey_closed", new HashMap<String, Object>());
    }

    public void reportStoreOpened()
    {
        report("survey_store_opened", new HashMap<String, Object>());
    }

    public void reportOpened()
    {
        reportStoreOpened();
    }

    public void reportRemindLater(String actionId)
    {
        reportCommand("remind_later", actionId);
    }

    public void reportNoMoreReminders(String actionId)
    {
        reportCommand("no_more_reminders", actionId);
    }

    public void reportCommand(String command)
    {
        reportCommand(command, null);
    }

    private void reportCommand(String command, String actionId)
    {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("command", command);
        data.put("action_id", actionId);
        report("survey_command", data);
    }

    private void report(String event, Map<String, Object> data)
    {
        data.put("survey_id", surveyId);
        Analytics.Instance.createDispatcher("Survey").dispatch(event, data);
    }
}
