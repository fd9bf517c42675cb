package com.renratro.android.servicecommon.ama.survey.reporting;

import java.io.Serializable;

/**
 * What makes a survey due: the event type (see SurveyEventTypes) after which it is shown.
 */
public final class SurveyTrigger implements Serializable
{
    private final String triggerValue;

    public SurveyTrigger(String triggerValue)
    {
        this.triggerValue = triggerValue;
    }

    public String getTriggerValue()
    {
        return triggerValue;
    }

    @Override
    public String toString()
    {
        return "\nTrigger: " + triggerValue;
    }
}
