package com.renratro.android.pss.report.bluetooth;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The JSON type of the stored addresses of the paired devices.
 */
class StringListToken extends TypeToken<List<String>> {

	StringListToken(BluetoothReport owner) {
	}
}
