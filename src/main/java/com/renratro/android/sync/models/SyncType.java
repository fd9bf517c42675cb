package com.renratro.android.sync.models;

/**
 * What started a sync: the automatic sync, a web (SMS) command or the user.
 */
public enum SyncType
{
    AUTOMATIC, WEB, MANUAL
}
