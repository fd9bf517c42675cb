package com.renratro.android.alarm.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the alarm sound in a loop at full alarm volume and remembers when it started, so a
 * recreated alarm screen rings only for the time left.
 */
public final class AlarmController
{
    private static final AlarmController instance = new AlarmController();

    private MediaPlayer player;
    private long startTime = -1;

    public static AlarmController getInstance()
    {
        return instance;
    }

    public synchronized void play( Context context, int soundId )
    {
        if ( player != null )
        {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
        audioManager.setStreamVolume( AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume( AudioManager.STREAM_ALARM ), 0 );
        player = MediaPlayer.create( context, soundId );
        if ( player != null )
        {
            startTime = System.currentTimeMillis();
            player.setLooping( true );
            player.start();
        }
    }

    public synchronized void stop()
    {
        if ( player != null )
        {
            player.stop();
            player.release();
            player = null;
        }
        startTime = -1;
    }

    /** When the sound started, or -1 when none plays. */
    public synchronized long getStartTime()
    {
        return startTime;
    }
}
