package com.renratro.android.common.util;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the survey trigger: tells the survey side that an event happened. No survey store
 * is in this build, so no survey is ever due and send() never takes over the navigation.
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
        return false;
    }
}
