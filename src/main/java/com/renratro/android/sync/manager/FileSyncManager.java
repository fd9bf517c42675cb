package com.renratro.android.sync.manager;

/**
 * A file sync's store of what it backed up.
 */
public interface FileSyncManager
{
    void clearDatabase();
}
