package com.zenrivio.permission.reminders;

import android.content.Context;

import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.PermissionRequester;

/**
 * The pending permission reminders in the status bar: the location permission that sending the
 * location on low battery needs.
 */
public final class ReminderNotification {
    private ReminderNotification() {
    }

    public static void initialize(Context context) {
        if (DataStorage.getInstance(context).isLocationOnLowBattery()) {
            PermissionRequester.requestLowBatteryLocation(context);
        }
    }
}
