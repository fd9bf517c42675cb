package com.renratro.android.common.service.beans;

/**
 * Key of the service that sends the device's location while global location is on.
 */
public interface GlobalLocationSyncService
{
}
