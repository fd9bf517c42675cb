package com.renratro.android.sync.util;

import android.app.Activity;

import com.renratro.android.common.util.SurveyEventSender;

/**
 * The survey's event of a finished backup (a survey defined for it is then shown).
 */
public final class SyncSurveyHelper
{
    private SyncSurveyHelper()
    {
    }

    public static void promptSurvey(Activity activity)
    {
        new SurveyEventSender(activity, "sync_complete", null, "vms_sync_complete").send();
    }

    /** The survey's event of the automatic backup turned off. */
    public static void offerSurvey(Activity activity)
    {
        new SurveyEventSender(activity, "sync_turned_off", null, "vms_sync_turned_off").send();
    }
}
