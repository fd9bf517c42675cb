/*
 * isLoggable is the only filter, and println writes whatever it is given, so callers such as
 * Logger ask first. Lines at INFO or above always pass, lower ones only after
 * setDebugEnabled(true), and debug starts off.
 */
package com.zenrivio.android.logging;

import android.util.Log;

/**
 * Writes to android.util.Log. Debug and verbose lines pass only while debug is enabled.
 */
public class BaseLogSink implements LogSink {
    private volatile boolean debugEnabled;

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return debugEnabled || level >= Log.INFO;
    }

    @Override
    public void println(int level, String tag, String message, Throwable error) {
        // A null message becomes empty and a throwable's stack trace is appended on a new line; a
        // null tag is written as an empty tag.
        String line = null == message ? "" : message;
        if (null != error) {
            line = line + "\n" + Log.getStackTraceString(error);
        }
        Log.println(level, null == tag ? "" : tag, line);
    }
}
