package com.zenrivio.sm;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.vsm.config.ConfigStore;

/**
 * The scan time that the overall status reports ("reportLastScan", in seconds, in the scan
 * configuration): while it was never kept, it is taken from the last device scan that the scan
 * screens recorded ("LastScanDate", in milliseconds), so a status sent before the next scan tells
 * of that one.
 */
public final class StatusSettings {

	private StatusSettings() {
	}

	public static void init(Context context, ConfigStore config) {
		String lastScan = config.getValue("SCAN", "LastScanDate");
		if (config.getValue("SETTINGS", "reportLastScan") == null && !TextUtils.isEmpty(lastScan)) {
			try {
				config.setValue("SETTINGS", "reportLastScan", Long.toString(Long.parseLong(lastScan) / 1000));
			} catch (NumberFormatException e) {
				// not a time: the status reports the time it is sent, as for no scan
			}
		}
	}
}
