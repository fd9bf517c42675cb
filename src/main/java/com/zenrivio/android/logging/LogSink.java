package com.zenrivio.android.logging;

/**
 * Where Logger writes its lines.
 */
public interface LogSink {
    boolean isLoggable(String tag, int level);

    void println(int level, String tag, String message, Throwable error);
}
