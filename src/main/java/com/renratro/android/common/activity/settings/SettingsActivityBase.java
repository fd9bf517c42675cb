package com.renratro.android.common.activity.settings;

/**
 * The key under which a program registers its sync settings screen (the sync's own settings
 * screen when none is registered).
 */
public interface SettingsActivityBase
{
}
