/*
 * Forwards each tap on the view it is attached to to SoundAlarmActivity.stopAlarm, and holds no
 * state besides that activity.
 */
package com.renratro.android.alarm.activity;

import android.view.View;

/**
 * The stop button of the alarm screen.
 */
final class StopClickListener implements View.OnClickListener
{
    private final SoundAlarmActivity activity;

    StopClickListener( SoundAlarmActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( View view )
    {
        activity.stopAlarm();
    }
}
