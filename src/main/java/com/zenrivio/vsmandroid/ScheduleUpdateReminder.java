/*
 * Scheduled reminder that, when fired, hands the due value and trigger object to ScanTimeHelper to
 * schedule an update.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleUpdateReminder implements ScheduleReminder {
	private static final long serialVersionUID = 1285194227605676004L;

	@Override
	public void onFire(Context context, int due, ScheduleCallback triggerObj) {
		ScanTimeHelper.getInstance(context).scheduleUpdate(due, triggerObj);
	}
}
