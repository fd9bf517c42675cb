/*
 * On each start, cancels any AlarmManager alarm whose PendingIntent starts this same service, and
 * does nothing else.
 */
package com.renratro.android.mts.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.mts.components.MtsComponents;

public class LastUsedMonitorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		MtsComponents component = MtsComponents.getInstance(getApplicationContext());
		Intent i = new Intent(component.getContext(), getClass());
		
		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent and request code
		// -1 before it is used to cancel.
		PendingIntent pendingIntent = PendingIntent.getService(component.getContext(), -1,
				i, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) component.getContext()
				.getSystemService(Context.ALARM_SERVICE);
		
		// cancel removes every alarm whose intent matches this one, so a repeating start alarm for
		// this service stops firing.
		alarmManager.cancel(pendingIntent);
		
		return super.onStartCommand(intent, flags, startId);
	}

}
