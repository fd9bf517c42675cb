package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.debug.DebugLogger;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * The debug logging the user turned on, kept across restarts.
 */
public class DebugLogging {

	/** After boot: the debug log is written again if it was on. */
	public static void init(Context context) {
		DebugLogger.setDebuggable(context, SettingsStore.getInstance(context).getBoolean("debug_logging_active", false));
	}

	private static final long LOGGING_TIME_MS = 30L * 60L * 1000L;

	/** The taps that turn debug logging on were not all made in time: counting starts over. */
	public static void onClickTimerOver(Context context) {
		SettingsStore.getInstance(context).putInt("debug_logging_clicks", 0);
	}

	/** Debug logging stops by itself after half an hour. */
	public static void scheduleStopAlarm(Context context) {
		android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		android.app.PendingIntent stop = android.app.PendingIntent.getBroadcast(context, 0,
				QuaveVexIntents.DEBUG_LOGGING_TIME_OVER.getIntentObj(context).setPackage(context.getPackageName()),
				android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
		com.zenrivio.utils.AlarmUtils.set(am, android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LOGGING_TIME_MS, stop);
	}

	/** Sends the log files to the command server ("logs") and deletes each one it took. */
	public static void sendLogs(Context context) {
		java.io.File[] logs = new java.io.File(android.os.Environment.getExternalStorageDirectory(), context.getPackageName()).listFiles();
		if (logs == null) {
			return;
		}
		for (java.io.File log : logs) {
			try {
				if (FileUploader.post(context, "logs", "text/plain", log)) {
					log.delete();
				}
			} catch (java.io.IOException e) {
				return;
			}
		}
	}
}
