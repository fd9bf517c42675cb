package com.renratro.android.common.activity.interfaces;

/**
 * Key of the sync settings screen.
 */
public interface ISyncSettingsActivity
{
}
