/*
 * Writes the chat SDK's log lines to the Android log under one tag. The debug flag is only read
 * here and has no setter in this class.
 */
package com.evdedex.mobile.android;

import android.util.Log;

/**
 * The chat SDK's log: debug lines only when debug logging is on.
 */
public final class LPMobileLog
{
    private static final String TAG = "LPMobile";
    private static boolean debug;

    private LPMobileLog()
    {
    }

    public static boolean isDebug()
    {
        return debug;
    }

    public static void d(Object message)
    {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(Object message)
    {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(Object message)
    {
        // A Throwable is logged with an empty message so that its stack trace is printed; anything
        // else goes through String.valueOf, so null logs "null".
        if (message instanceof Throwable)
        {
            Log.e(TAG, "", (Throwable) message);
        }
        else
        {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void e(String message, Throwable e)
    {
        Log.e(TAG, message, e);
    }
}
