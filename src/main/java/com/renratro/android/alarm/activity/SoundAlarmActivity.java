/*
 * Plays an alarm and reports its progress to the server as "soundalert" acks. While the alarm
 * sounds, bit 0x100 in AppSettings' pending actions is set. onCreate wakes and unlocks the window,
 * wires the stop button, reads the source extra, starts the alarm and schedules an automatic stop
 * from the remaining ring time. stopAlarm can be reached from volume keys, the stop listener and
 * the timer thread. It runs its body at most once: it stops the AlarmController, clears the bit,
 * records a recent event, sends "COMPLETE" and opens the finished screen with the same source. If
 * the activity is destroyed while the bit is still set, a delayed ack thread is started.
 */
package com.renratro.android.alarm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.renratro.android.alarm.AlarmResources.IdResources;
import com.renratro.android.alarm.AlarmResources.LayoutResources;
import com.renratro.android.alarm.AlarmResources.RawResources;
import com.renratro.android.alarm.AlarmResources.StringResources;
import com.renratro.android.alarm.controller.AlarmController;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.locator.ServiceLocator;

import java.util.Timer;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SoundAlarmActivity extends BaseActivityWithApplicationHeader
{
    static final Logger logger = LoggerFactory.getLogger( SoundAlarmActivity.class );

    /**
     * Created in scheduleAutoStop and cancelled in onDestroy; it is null if destruction comes
     * first.
     */
    private Timer timer;
    private AppSettings settings;
    private String source;

    /**
     * Read and written only inside synchronized(this) in stopAlarm, so calls from the UI and timer
     * threads stop the alarm only once.
     */
    private boolean stopped = false;

    /**
     * Either volume key stops the alarm. Returning true for every key code means no key event
     * reaches default handling, volume changes included.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Look for volume keys
        if ( ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) || ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) )
        {
            stopAlarm();
        }

        // return FALSE to let the call proceed
        // return TRUE to indicate that we've handled the event and it should NOT be propagated further.
        return true;
    }

    //region Lifecycle
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        requestNoTitle();
        // Lets the alarm screen turn the display on, appear over the lock screen and keep the
        // screen awake while it rings.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
        setContentView( getLayoutId() );

        updateHeader( false, true, true );

        // The layout must contain the stop button, since the result is used without a null check.
        getStopButton().setOnClickListener( new StopClickListener( this ) );

        settings = AppSettings.getInstance( getApplicationContext() );

        source = getIntent().getStringExtra( "com.renratro.android.extracommand.source" );

        // startAlarm runs before scheduleAutoStop, and scheduleAutoStop reads the controller's
        // start time to work out how long is left.
        startAlarm();
        scheduleAutoStop();
    }

    protected void requestNoTitle() {
        requestWindowFeature( Window.FEATURE_NO_TITLE );
    }

    @Override
    protected void onDestroy()
    {
        // The timer is cancelled first so that no auto-stop fires on a destroyed activity.
        cancelTimer();
        super.onDestroy();

        // the alarm is still flagged as sounding
        if ( isAlarmFlagSet() )
        {
            // The bit is still set only when stopAlarm did not clear it, for example when the
            // activity is destroyed while ringing.
            startDelayedAck();
        }
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        logger.info( "SoundAlarmActivity is already running. Sending an ack to the server that this operation was successful" );
        // Reusing the running activity resends "INPROGRESS" without restarting playback or
        // rescheduling the timer.
        sendServerAction( "INPROGRESS", "alarm=on", "" );
    }

    //endregion

    //region Alarm

    protected Class<?> getApplicationHeaderView()
    {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // The result may be null; launchFinishedActivity then skips the launch and only finishes.
        return serviceLocator.getImplementation(AlarmFinishedActivity.class);
    }

    protected void startPlayback()
    {
        new AckThread( this ).start();
    }

    protected final void releaseAlarmPlayer()
    {
        getAlarmController().stop();
    }

    public final AlarmController getAlarmController()
    {
        return AlarmController.getInstance();
    }

    private void startDelayedAck()
    {
        try
        {
            // Blocks the calling thread (the main thread when called from onDestroy) for 500 ms.
            // An interrupt only shortens the wait.
            Thread.sleep( 500 );
        }
        catch ( InterruptedException e )
        {
            // ignored
        }

        new DelayedAckThread( this ).start();
    }

    private void launchFinishedActivity()
    {
        if ( null != getApplicationHeaderView() )
        {
            Intent intent = new Intent( this, getApplicationHeaderView() );
            intent.putExtra( "com.renratro.android.extracommand.source", source );
            startActivity( intent );
        }

        finish();
    }

    private boolean isAlarmFlagSet()
    {
        // Tests one bit of the pending-action mask; for example, 0x101 & 0x100 gives 0x100 (true),
        // while 0x0FF gives 0 (false).
        return ( settings.getPendingActions() & 0x100 ) == 0x100;
    }

    private void startAlarm()
    {
        // If the bit is already set, as when the screen is recreated mid-alarm, no duplicate
        // "INPROGRESS" is sent, though playback still starts.
        if ( !isAlarmFlagSet() )
        {
            settings.addPendingAction( 0x100 );
            sendServerAction( "INPROGRESS", "alarm=on", "" );
        }

        startPlayback();
    }

    final void stopAlarm()
    {
        synchronized ( this )
        {
            if ( !stopped )
            {
                stopped = true;

                releaseAlarmPlayer();

                // If the bit was already cleared, no recent event or "COMPLETE" ack is produced,
                // but the finished screen still opens.
                if ( isAlarmFlagSet() )
                {
                    settings.removePendingAction( 0x100 );

                    if ( canStop() )
                    {
                        // canStop is always true here, so only an override can skip recording the
                        // event.
                        AppCatalogPrefs.getInstance( getApplicationContext() ).addRecentEvent( getRecentEventText() );
                    }

                    sendServerAction( "COMPLETE", "alarm=off", "" );
                }

                launchFinishedActivity();
            }
        }
    }

    private void scheduleAutoStop()
    {
        DeviceInfo deviceInfo = DeviceInfo.get( getApplicationContext() );
        long millisToRing = deviceInfo.getAlarmDurationMillis();

        long startTime = getAlarmController().getStartTime();

        // A negative start time means none is recorded. Otherwise the elapsed play time is
        // subtracted; for example, a 60000 ms duration started 15000 ms ago leaves 45000 ms.
        if ( startTime >= 0 )
        {
            long playTime = System.currentTimeMillis() - startTime;
            millisToRing -= playTime;
        }

        if ( millisToRing <= 0 )
        {
            // A negative delay would make Timer.schedule throw IllegalArgumentException, so an
            // overrun alarm is clamped to stop after 1 ms.
            millisToRing = 1;
        }

        AutoStopTask autoStopTask = new AutoStopTask( this );
        timer = new Timer();
        // Timer runs the task on its own background thread, which is why stopAlarm synchronizes.
        timer.schedule( autoStopTask, millisToRing );
    }

    private void cancelTimer()
    {
        if ( timer != null )
        {
            timer.cancel();
        }
    }

    private void sendServerAction( String status, String actionDetails, String errorDetails )
    {
        try
        {
            // Every ack is tagged "soundalert". A queueing failure is only logged, so alarm start
            // and stop carry on.
            ServerActionUtil.sendAck( getApplicationContext(), "soundalert", status, actionDetails, errorDetails );
        }
        catch ( AckQueueException e )
        {
            logger.error( "Failed to queue ack", e );
        }
    }

    //endregion

    //region UI Setup

    public int getLayoutId()
    {
        return LayoutResources.alarm_sounding;
    }

    protected int getBeepSoundId()
    {
        return RawResources.alarm_beep;
    }

    protected Button getStopButton()
    {
        return findViewById( IdResources.alarm_sounding_stop_button );
    }

    protected String getRecentEventText()
    {
        return getString( StringResources.recent_event_alarm );
    }

    /**
     * Subclasses override this to decide whether stopping records a recent event.
     */
    public boolean canStop()
    {
        return true;
    }


    //endregion

}
