package com.renratro.android.sync.models;

/**
 * The outcome the program keeps of the last sync: when the next one is due after a pending one.
 */
public class SyncResults
{
    private long pendingSyncTime;

    /** When a sync left pending is to run again (0: none). */
    public long getPendingSyncTime()
    {
        return pendingSyncTime;
    }

    public void setPendingSyncTime(long time)
    {
        pendingSyncTime = time;
    }
}
