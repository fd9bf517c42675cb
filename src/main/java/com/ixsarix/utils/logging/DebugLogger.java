package com.ixsarix.utils.logging;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * The debug log the user starts for support: written to files while it runs.
 */
public class DebugLogger {
	private static DebugLogger sInstance;
	private final Context context;

	private DebugLogger(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DebugLogger getInstance(Context context) {
		if (sInstance == null || sInstance.context != context.getApplicationContext()) {
			sInstance = new DebugLogger(context);
		}
		return sInstance;
	}

	public void start() {
		SettingsStore.getInstance(context).setDebugLoggingActive(true);
		com.zenrivio.debug.DebugLogger.setDebuggable(context, true);
	}

	public void stop() {
		com.zenrivio.debug.DebugLogger.setDebuggable(context, false);
		SettingsStore.getInstance(context).setAppLoggingEnabled(false);
		for (LoggingCallback callback : callbacks) {
			callback.onLoggingDisabled();
		}
	}

	private final java.util.List<LoggingCallback> callbacks = new java.util.concurrent.CopyOnWriteArrayList<LoggingCallback>();

	/** Told when the logging stops. */
	public void registerCallback(LoggingCallback callback) {
		callbacks.add(callback);
	}

	/** Told no more when the logging stops. */
	public void unregisterCallback(LoggingCallback callback) {
		callbacks.remove(callback);
	}
}
