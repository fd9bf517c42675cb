package com.ixsarix.utils;

import android.content.Context;

import com.ixsarix.dataStorage.DataStorage;

/**
 * Settings that could not be read are dropped, so the app starts over from its defaults.
 */
public class CorruptSettingsHandler {

	public static void handle(Context context) {
		DataStorage.getInstance(context).clearData(true);
	}
}
