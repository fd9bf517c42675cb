package com.renratro.android.alarm.activity;

import java.util.TimerTask;

/**
 * Stops the alarm when its duration is up.
 */
final class AutoStopTask extends TimerTask
{
    private final SoundAlarmActivity activity;

    AutoStopTask( SoundAlarmActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.runOnUiThread( activity::stopAlarm );
    }
}
