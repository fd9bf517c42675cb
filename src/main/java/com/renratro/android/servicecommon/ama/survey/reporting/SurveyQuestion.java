package com.renratro.android.servicecommon.ama.survey.reporting;

import java.io.Serializable;
import java.util.List;

/**
 * One question of a survey: its text, its type, whether an answer is required, and its options
 * (each option's action data is a JSON string).
 */
public class SurveyQuestion implements Serializable
{
    private final int id;
    private final SurveyQuestionTypes type;
    private final String text;
    private final boolean required;
    private final List<AppRatingOptions> options;

    public SurveyQuestion(int id, SurveyQuestionTypes type, String text, boolean required,
            List<AppRatingOptions> options)
    {
        this.id = id;
        this.type = type;
        this.text = text;
        this.required = required;
        this.options = options;
    }

    public int getId()
    {
        return id;
    }

    public SurveyQuestionTypes getType()
    {
        return type;
    }

    public String getText()
    {
        return text;
    }

    public boolean isRequired()
    {
        return required;
    }

    public List<AppRatingOptions> getOptions()
    {
        return options;
    }

    @Override
    public String toString()
    {
        return "\n\tID: " + id + " Type: " + type + " Text: " + text + " Options: " + options;
    }
}
