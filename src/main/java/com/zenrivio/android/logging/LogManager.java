package com.zenrivio.android.logging;

import android.content.Context;

import com.zenrivio.debug.DebugLogger;
import com.zenrivio.debug.Tracer;

/**
 * Installs the Tracer's logger at startup; debug lines pass when debug is enabled.
 */
public class LogManager {
    public static void init(Context context, boolean debugEnabled) {
        Tracer.setLogger(new DebugLogger(context));
        DebugLogger.setDebuggable(context, debugEnabled);
    }
}
