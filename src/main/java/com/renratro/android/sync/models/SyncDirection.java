package com.renratro.android.sync.models;

/**
 * Which way a sync copies: to the server, from it, or both.
 */
public enum SyncDirection
{
    Sync
}
