package com.renratro.android.servicecommon.ama.survey.reporting;

/**
 * The events of the app after which a survey may be shown.
 */
public final class SurveyEventTypes
{
    public static final String MTS_APP_UNINSTALL = "mts_app_uninstall";
    public static final String MTS_PERFORMANCE_VIEW = "mts_performance_view";
    public static final String ALARM_SUCCESS = "alarm_success";
    public static final String LOCK_SUCCESS = "lock_success";

    private SurveyEventTypes()
    {
    }

    public static final String APP_RATING = "app_rating";
}
