package com.renratro.android.battery.prediction.model;

/**
 * The battery's state in a snapshot: charging (and from what), discharging, full, or unknown.
 */
public enum BatteryState {
    CHARGING_AC,
    CHARGING_USB,
    DISCHARGING,
    FULL,
    UNKNOWN
}
