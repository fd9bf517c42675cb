package com.renratro.android.common.service.beans;

/**
 * Key of the service that runs a backup sync (the sync screens check whether it runs).
 */
public interface SyncService
{
}
