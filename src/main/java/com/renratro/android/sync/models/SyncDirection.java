package com.renratro.android.sync.models;

/**
 * Which way a sync copies: to the server, from it, or both.
 */
public enum SyncDirection
{
    Sync;

    /** The direction of that name; a missing or unknown name is a plain sync. */
    public static SyncDirection fromString(String name)
    {
        for (SyncDirection direction : values())
        {
            if (direction.name().equalsIgnoreCase(name))
            {
                return direction;
            }
        }
        return Sync;
    }
}
