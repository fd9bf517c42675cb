package com.renratro.android.util.util;

/**
 * Bit flags held in an int.
 */
public final class FlagUtil
{
    private FlagUtil()
    {
    }

    /** All bits of the flag are set. */
    public static boolean hasFlag(int flags, int flag)
    {
        return (flags & flag) == flag;
    }
}
