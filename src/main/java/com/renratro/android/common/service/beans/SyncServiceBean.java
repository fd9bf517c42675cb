package com.renratro.android.common.service.beans;

/**
 * Key of the backup sync service, started when the network is back.
 */
public interface SyncServiceBean
{
}
