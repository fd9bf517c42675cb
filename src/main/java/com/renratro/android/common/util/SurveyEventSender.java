package com.renratro.android.common.util;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.activity.SurveyActivity;
import com.renratro.android.servicecommon.ama.reporting.ReportingManager;
import com.renratro.android.servicecommon.ama.reporting.SurveyStateStore;
import com.renratro.android.servicecommon.ama.survey.reporting.Survey;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyQuestion;
import com.renratro.android.util.locator.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey trigger: tells the survey side that an event happened. When a loaded survey waits for
 * this event, is still pending and not put off, its screen is started (it starts nextIntent
 * itself when done).
 */
public class SurveyEventSender
{
    private final Context context;
    private final String eventType;
    private final Intent nextIntent;
    private final String source;

    public SurveyEventSender(Context context, String eventType, Intent nextIntent, String source)
    {
        this.context = context;
        this.eventType = eventType;
        this.nextIntent = nextIntent;
        this.source = source;
    }

    /** Returns true when a survey was shown (it then starts nextIntent itself). */
    public boolean send()
    {
        ReportingManager reportingManager = ReportingManager.getInstance(context);
        SurveyStateStore stateStore = SurveyStateStore.getInstance(context);
        for (Survey survey : reportingManager.getSurveys())
        {
            if (eventType.equals(stateStore.getTrigger(survey.getID()))
                    && reportingManager.isPending(survey.getID())
                    && reportingManager.isRemindDue(survey, System.currentTimeMillis()))
            {
                Intent intent = new Intent(context, ServiceLocator.getInstance().resolve(SurveyActivity.class));
                intent.putExtra("com.renratro.android.extra.survey.object", survey);
                intent.putExtra("nextActivity", nextIntent);
                intent.putExtra("com.renratro.android.extra.intent.actionid", source);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /** The action data (JSON) of the question's option at index, or null if it has none. */
    public static JSONObject getMetaData(SurveyQuestion question, int index)
    {
        if (question.getOptions() == null || index >= question.getOptions().size())
        {
            return null;
        }
        try
        {
            return new JSONObject(question.getOptions().get(index).getActionJson());
        }
        catch (JSONException | NullPointerException e)
        {
            return null;
        }
    }
}
