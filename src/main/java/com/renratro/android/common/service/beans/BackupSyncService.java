package com.renratro.android.common.service.beans;

/**
 * Key of the backup service that runs a full sync (after a wipe, from the sync screens).
 */
public interface BackupSyncService
{
}
