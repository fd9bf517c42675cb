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
}
