package com.renratro.android.alarm.activity;

/**
 * Starts the alarm sound off the main thread.
 */
final class AckThread extends Thread
{
    private final SoundAlarmActivity activity;

    AckThread( SoundAlarmActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.getAlarmController().play( activity.getApplicationContext(), activity.getBeepSoundId() );
    }
}
