package com.renratro.android.lock.helper;

import android.content.Context;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Turns parts of the status bar off while the lock screen shows (the status bar service's disable
 * flags; 0 gives them back). Needs the system's status bar permission; without it nothing changes.
 */
public class StatusBarHider
{
    private static final Logger logger = LoggerFactory.getLogger(StatusBarHider.class);
    private final Context context;

    public StatusBarHider(Context context)
    {
        this.context = context;
    }

    public void setFlags(int flags)
    {
        try
        {
            Object service = context.getSystemService("statusbar");
            service.getClass().getMethod("disable", int.class).invoke(service, flags);
        }
        catch (Exception e)
        {
            logger.debug("Status bar flags not set: " + e);
        }
    }
}
