package com.renratro.android.alarm.activity;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.util.exception.AckQueueException;

/**
 * The alarm screen went away while the alarm sounded: stops the sound, clears the alarm bit and
 * reports the alarm done.
 */
final class DelayedAckThread extends Thread
{
    private final SoundAlarmActivity activity;

    DelayedAckThread( SoundAlarmActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.getAlarmController().stop();
        AppSettings.getInstance( activity.getApplicationContext() ).removePendingAction( 0x100 );
        try
        {
            ServerActionUtil.sendAck( activity.getApplicationContext(), "soundalert", "COMPLETE", "alarm=off", "" );
        }
        catch ( AckQueueException e )
        {
            SoundAlarmActivity.logger.error( "Failed to queue ack", e );
        }
    }
}
