package com.renratro.android.pss.report.bluetooth;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The JSON type of the stored times (seconds) that the report formats in UTC.
 */
class UtcTimesToken extends TypeToken<List<Long>> {

	UtcTimesToken(BluetoothReport owner) {
	}
}
