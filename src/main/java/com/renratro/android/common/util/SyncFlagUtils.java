package com.renratro.android.common.util;

import com.renratro.android.util.enums.AutoSyncFileTypes;

/**
 * The sync type flags of the file types: 1 contacts, 4 images, 8 videos.
 */
public final class SyncFlagUtils
{
    private SyncFlagUtils()
    {
    }

    public static int toFlags(AutoSyncFileTypes types)
    {
        String name = types == null ? "" : types.name();
        return (name.contains("CONTACTS") ? 1 : 0) | (name.contains("IMAGES") ? 4 : 0) | (name.contains("VIDEOS") ? 8 : 0);
    }
}
