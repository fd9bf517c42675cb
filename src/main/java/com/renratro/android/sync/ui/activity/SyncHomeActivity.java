package com.renratro.android.sync.ui.activity;

/**
 * The sync's home screen when the program names no other: the last sync's counts.
 */
public class SyncHomeActivity extends SyncCompleteActivity
{
}
