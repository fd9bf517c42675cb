/*
 * Defines five level methods, d, e, i, v and w, each with and without a Throwable, plus isLoggable
 * so callers can test a tag and level before building a message.
 */
package com.zenrivio.debug;

/**
 * The logger behind Tracer.
 */
public interface Logger {
    void d(String tag, String message);
    void d(String tag, String message, Throwable thr);
    void e(String tag, String message);
    void e(String tag, String message, Throwable thr);
    void i(String tag, String message);
    void i(String tag, String message, Throwable thr);
    void v(String tag, String message);
    void v(String tag, String message, Throwable thr);
    void w(String tag, String message);
    void w(String tag, String message, Throwable thr);
    boolean isLoggable(String tag, int level);
}
