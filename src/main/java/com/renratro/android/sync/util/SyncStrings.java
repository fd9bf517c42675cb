package com.renratro.android.sync.util;

import com.renratro.android.sync.models.SyncType;

/**
 * The words a sync report uses for its types and its trigger.
 */
public final class SyncStrings
{
    private SyncStrings()
    {
    }

    /** The types of the flags (1 contacts, 4 images, 8 videos), comma separated. */
    public static String flagsToString(int flags)
    {
        StringBuilder types = new StringBuilder();
        if ((flags & 1) == 1)
        {
            types.append(",contacts");
        }
        if ((flags & 4) == 4)
        {
            types.append(",images");
        }
        if ((flags & 8) == 8)
        {
            types.append(",videos");
        }
        if (types.length() == 0)
        {
            throw new IllegalArgumentException("no type to sync");
        }
        return types.substring(1);
    }

    public static String typeToString(SyncType type)
    {
        return type.name().toLowerCase(java.util.Locale.US);
    }
}
