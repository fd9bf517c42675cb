/*
 * Maps the status and plug extras of a battery-changed intent to a BatteryState. It is a static
 * helper and keeps no state.
 */
package com.renratro.android.battery.prediction.state;

import android.content.Intent;
import android.os.BatteryManager;

import com.renratro.android.battery.prediction.model.BatteryState;

/**
 * Reads the battery state from a battery changed intent.
 */
public final class BatteryStateReader {

    private BatteryStateReader() {
    }

    public static BatteryState read(Intent batteryIntent) {
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // FULL is checked first, so a full battery reports FULL even while it is plugged in.
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            return BatteryState.FULL;
        }
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            // Any plug value other than USB counts as AC charging, including the -1 default when
            // the extra is absent.
            return plugged == BatteryManager.BATTERY_PLUGGED_USB ? BatteryState.CHARGING_USB : BatteryState.CHARGING_AC;
        }
        // NOT_CHARGING is treated as DISCHARGING.
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            return BatteryState.DISCHARGING;
        }
        // Every other status gives UNKNOWN, including -1 when the status extra is missing.
        return BatteryState.UNKNOWN;
    }
}
