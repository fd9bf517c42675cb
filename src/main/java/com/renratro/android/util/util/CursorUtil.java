/*
 * Closes any Closeable and does nothing for null; an IOException from close is swallowed, while
 * runtime exceptions still reach the caller.
 */
package com.renratro.android.util.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams and cursors without throwing.
 */
public final class CursorUtil
{
    private CursorUtil()
    {
    }

    public static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
                // nothing to do
            }
        }
    }
}
