package com.renratro.android.battery.prediction;

/**
 * The broadcasts of the battery prediction; each is sent under its name.
 */
public enum BatteryIntents {
    GENERATE_SNAPSHOT_COMPLETE,
    BATTERY_CHECK_COMPLETE
}
