/*
 * Maps a level name from the settings to a microlog Level and applies it to the root logger; a
 * null or unmatched name leaves the current level as it is.
 */
package com.renratro.android.util.logging;

import net.sf.microlog.core.Level;
import net.sf.microlog.core.LoggerFactory;

/**
 * Applies the log level kept in the settings to the root logger.
 */
public final class LogSettings
{
    private LogSettings()
    {
    }

    public static void setLogLevel(String level)
    {
        if (level == null)
        {
            return;
        }
        for (Level l : new Level[] {Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL})
        {
            // Case is ignored, so "debug" and "DEBUG" both select DEBUG.
            if (l.toString().equalsIgnoreCase(level))
            {
                LoggerFactory.getLogger().setLevel(l);
            }
        }
    }
}
