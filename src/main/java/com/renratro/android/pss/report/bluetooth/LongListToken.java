package com.renratro.android.pss.report.bluetooth;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The JSON type of the stored connection, pairing and other times (seconds).
 */
class LongListToken extends TypeToken<ArrayList<Long>> {

	LongListToken(BluetoothDevicesService owner) {
	}
}
