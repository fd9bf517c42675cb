package com.renratro.android.common.activity.base;

/**
 * Key of the startup screen that the boot opens when the settings ask for it.
 */
public interface StartupActivity
{
}
