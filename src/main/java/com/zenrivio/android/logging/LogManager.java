/*
 * init() points Tracer at a DebugLogger and sets its debug flag. It then calls clearLoggers on
 * McLog and adds one BaseLogger that writes through android.util.Log.
 */
package com.zenrivio.android.logging;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.debug.BaseLogger;
import com.zenrivio.android.debug.McLog;
import com.zenrivio.debug.DebugLogger;
import com.zenrivio.debug.Tracer;

/**
 * Sets up the app's loggers at startup (Tracer's and McLog's); debug lines pass when debug is
 * enabled.
 */
public class LogManager {
    public static void init(Context context, final boolean debugEnabled) {
        Tracer.setLogger(new DebugLogger(context));
        DebugLogger.setDebuggable(context, debugEnabled);
        McLog.INSTANCE.clearLoggers();
        McLog.INSTANCE.addLogger(new BaseLogger() {
            @Override
            public void log(int priority, String tag, String message, Throwable t) {
                // The captured debugEnabled is fixed at init time: lines below INFO pass only if
                // it was true then, and a later change needs another init call.
                if (debugEnabled || priority >= Log.INFO) {
                    Log.println(priority, tag, null == t ? message : message + "\n" + Log.getStackTraceString(t));
                }
            }
        });
    }
}
