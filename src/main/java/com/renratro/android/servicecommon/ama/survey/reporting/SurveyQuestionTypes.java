package com.renratro.android.servicecommon.ama.survey.reporting;

/**
 * The kinds of survey question the survey screens can show.
 */
public enum SurveyQuestionTypes
{
    STARS, TEXT, OPTIONS
}
