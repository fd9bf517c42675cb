/*
 * Every method funnels into print(), which reads the volatile sink once, asks isLoggable and only
 * then calls println. The many names are aliases over five Log levels: verbose/v,
 * debug/d/log/debugException, info/i, warn/warning/w and error/e.
 */
package com.zenrivio.android.logging;

import android.util.Log;

/**
 * Static logging front; lines go to the current LogSink (android.util.Log by default).
 */
public class Logger {
    /**
     * Volatile so setSink on one thread takes effect on all. It starts as a BaseLogSink with debug
     * off, so debug and verbose lines are dropped until something enables them.
     */
    private static volatile LogSink sink = new BaseLogSink();

    public static void setSink(LogSink logSink) {
        // A null sink restores a fresh default instead of being stored, so print() always has a
        // sink to call.
        sink = null == logSink ? new BaseLogSink() : logSink;
    }

    public static LogSink getSink() {
        return sink;
    }

    /**
     * Lets callers skip work when a level would be dropped; ObjectTracker uses it with level 3,
     * which is Log.DEBUG.
     */
    public static boolean isLoggable(String tag, int level) {
        return sink.isLoggable(tag, level);
    }

    private static void print(int level, String tag, String message, Throwable error) {
        // Read into a local once so that the check and the write use the same sink even if setSink
        // runs in between.
        LogSink s = sink;
        if (s.isLoggable(tag, level)) {
            s.println(level, tag, message, error);
        }
    }

    public static void verbose(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void verbose(String tag, String message, Throwable e) { print(Log.VERBOSE, tag, message, e); }
    public static void v(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void v(String tag, String message, Throwable e) { print(Log.VERBOSE, tag, message, e); }

    public static void debug(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    public static void debug(String tag, String message, Throwable e) { print(Log.DEBUG, tag, message, e); }
    public static void d(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    public static void d(String tag, String message, Throwable e) { print(Log.DEBUG, tag, message, e); }
    /**
     * log() is an alias at DEBUG level, not an entry point that takes a chosen level.
     */
    public static void log(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    public static void log(String tag, String message, Throwable e) { print(Log.DEBUG, tag, message, e); }
    /**
     * Written at DEBUG, so when debug is off the stack trace is dropped together with the line.
     */
    public static void debugException(String tag, String message, Throwable e) { print(Log.DEBUG, tag, message, e); }

    public static void info(String tag, String message) { print(Log.INFO, tag, message, null); }
    public static void info(String tag, String message, Throwable e) { print(Log.INFO, tag, message, e); }
    public static void i(String tag, String message) { print(Log.INFO, tag, message, null); }
    public static void i(String tag, String message, Throwable e) { print(Log.INFO, tag, message, e); }

    public static void warn(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void warn(String tag, String message, Throwable e) { print(Log.WARN, tag, message, e); }
    public static void warning(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void warning(String tag, String message, Throwable e) { print(Log.WARN, tag, message, e); }
    public static void w(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void w(String tag, String message, Throwable e) { print(Log.WARN, tag, message, e); }

    /**
     * ERROR is above INFO, so with the default sink these lines pass whatever the debug flag.
     */
    public static void error(String tag, String message) { print(Log.ERROR, tag, message, null); }
    public static void error(String tag, String message, Throwable e) { print(Log.ERROR, tag, message, e); }
    public static void e(String tag, String message) { print(Log.ERROR, tag, message, null); }
    public static void e(String tag, String message, Throwable e) { print(Log.ERROR, tag, message, e); }
}
