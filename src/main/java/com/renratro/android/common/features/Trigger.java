package com.renratro.android.common.features;

/**
 * What set a feature's configuration value.
 */
public enum Trigger
{
    BOOT
}
