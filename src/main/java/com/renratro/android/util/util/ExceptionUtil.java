package com.renratro.android.util.util;

import android.util.Log;

/**
 * Texts of exceptions for logs and acknowledgements.
 */
public final class ExceptionUtil
{
    private ExceptionUtil()
    {
    }

    /** The exception's class and message. */
    public static String describe(Throwable t)
    {
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    public static String getStackTrace(Throwable t)
    {
        return Log.getStackTraceString(t);
    }
}
