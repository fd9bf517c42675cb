package com.ixsarix.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * Plays the alarm sound (a resource, a file or a ringtone), looped or once, on the alarm stream at
 * full volume; stop puts the volume back.
 */
public class AlarmPlayer {
	private final Context context;
	private MediaPlayer player;
	private int savedVolume = -1;

	public AlarmPlayer(Context context) {
		this.context = context.getApplicationContext();
	}

	public void play(int resId, boolean looped, boolean fullVolume) {
		play(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId), looped, fullVolume);
	}

	public void play(File file, boolean looped, boolean fullVolume) {
		play(Uri.fromFile(file), looped, fullVolume);
	}

	public synchronized void play(Uri sound, boolean looped, boolean fullVolume) {
		stop(false, looped);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (fullVolume && audio != null) {
			savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
			audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		}
		try {
			player = new MediaPlayer();
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
			player.setDataSource(context, sound);
			player.setLooping(looped);
			player.prepare();
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	/** Stops the sound; with restoreVolume the alarm volume goes back to what it was. */
	public synchronized void stop(boolean restoreVolume, boolean looped) {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (restoreVolume && savedVolume >= 0 && audio != null) {
			audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
			savedVolume = -1;
		}
	}
}
