/*
 * Uncaught-exception handler that logs the throwable as fatal. It then passes the throwable to
 * whichever default handler was set when this object was built.
 */
package com.renratro.android.common.crash;

import android.content.Context;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Logs an uncaught exception, then hands it to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(CrashHandler.class);
    /**
     * Captured at construction, so creating this object before setting it as the default keeps the
     * earlier handler in the chain.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context)
    {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        LOG.fatal("Uncaught exception in " + thread.getName(), e);
        // When there was no earlier handler, the exception is only logged.
        if (previous != null)
        {
            previous.uncaughtException(thread, e);
        }
    }
}
