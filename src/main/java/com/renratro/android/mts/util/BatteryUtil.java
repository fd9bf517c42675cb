package com.renratro.android.mts.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The battery level (percent) read by the last health scan from the sticky battery broadcast.
 */
public final class BatteryUtil {
	private static volatile int batteryLevel = -1;

	private BatteryUtil() {
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static void scanBattery(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			batteryLevel = com.renratro.android.util.util.BatteryUtil.getBatteryLevel(battery);
		}
	}
}
