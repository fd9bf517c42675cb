package com.renratro.android.sync.manager;

/**
 * A contact sync's store of what it backed up.
 */
public interface SyncManager
{
    void clearDatabase();

    void clearSyncState();
}
