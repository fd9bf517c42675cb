package com.renratro.android.common.service.beans;

/**
 * Key of the screen a sync opens to show its progress.
 */
public interface SyncUiTarget
{
}
