package com.renratro.android.sync.models;

import android.content.Context;

import com.renratro.android.app.prefs.AppSettings2;

/**
 * The outcome the program keeps of the last sync: when the next one is due after a pending one.
 */
public class SyncResults
{
    /** Why a sync was stopped before its end. */
    public enum SyncCancellationReason
    {
        USER_STOPPED, NETWORK_ERROR, NETWORK_SETTINGS_CONFLICT, NETWORK_ROAMING_DETECTED, LOW_BATTERY, SD_UNAVAILABLE,
        FILE_NOT_FOUND, TIME_CONSUMING
    }

    private long pendingSyncTime;
    private boolean success;
    private SyncCancellationReason cancellationReason;

    public SyncResults()
    {
    }

    public SyncResults(Context context, boolean success)
    {
        this.success = success;
    }

    public void setCancellationReason(SyncCancellationReason reason)
    {
        cancellationReason = reason;
    }

    /** Keeps the results of a stopped sync: its reason goes to the settings the cancel ack reads. */
    public void sendResults(Context context)
    {
        if (!success && cancellationReason != null)
        {
            AppSettings2.getInstance(context).setCancellationReason(cancellationReason.name());
        }
    }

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
