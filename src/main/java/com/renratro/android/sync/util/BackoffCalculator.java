package com.renratro.android.sync.util;

/**
 * The sync status a start leaves when it runs no sync: 20 while items wait for a backup, 40 when
 * everything is backed up.
 */
public final class BackoffCalculator
{
    private BackoffCalculator()
    {
    }

    public static int calculate(boolean contacts, boolean images, boolean videos)
    {
        return contacts || images || videos ? 20 : 40;
    }

    /** From the sync type flags (1 contacts, 4 images, 8 videos). */
    public static int calculate(int flags)
    {
        return calculate((flags & 1) == 1, (flags & 4) == 4, (flags & 8) == 8);
    }

    public static boolean isValid(int backoff)
    {
        return backoff == 20 || backoff == 40;
    }
}
