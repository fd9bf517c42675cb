/*
 * Scheduled reminder that, when fired, hands the due value and trigger object to ScanTimeHelper to
 * schedule a scan.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleScanReminder implements ScheduleReminder {
	private static final long serialVersionUID = -1548816486282804436L;

	@Override
	public void onFire(Context context, int due, ScheduleCallback triggerObj) {
		ScanTimeHelper.getInstance(context).scheduleScan(due, triggerObj);
	}
}
