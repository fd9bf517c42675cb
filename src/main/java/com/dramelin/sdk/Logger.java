/*
 * A log sink with one method per level, each taking a tag and message, plus an error variant that
 * carries a throwable.
 */
package com.dramelin.sdk;

/**
 * The app-supplied logger that DramelinSDKLogger writes to.
 */
public interface Logger {
    void d(String tag, String message);

    void e(String tag, String message);

    void e(String tag, String message, Throwable throwable);

    void i(String tag, String message);

    void v(String tag, String message);

    void w(String tag, String message);
}
