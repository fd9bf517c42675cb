package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleInfo;
import com.zenrivio.schedule.ScheduleReminder;

/**
 * Passes a due scheduled-scan reminder and its trigger on to ScanTimeHelper.
 */
final class ScheduleScanReminder implements ScheduleReminder {
	private static final long serialVersionUID = -1548816486282804436L;

	@Override
	public void remind(Context context, int due, ScheduleInfo triggerObj) {
		ScanTimeHelper.getInstance(context).scheduleScan(due, triggerObj);
	}
}
