package com.renratro.android.pss.report.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One of the three POCO classes needed by the AppUsage datacollector.
 * The other two are AppUsageReport, a container for AppUsage records by
 * time window, and AppUsage, A class containing the times used and
 * duration in seconds for an app during an intervall of time.
 *
 */
public class AppUsageChangedReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The extras are forwarded under the same names the service reads. A missing time stays -1
		// and is passed on unchanged.
		String packageName = intent.getStringExtra("ActiveApplicationPackageName");
		final long eventTime = intent.getLongExtra("ActiveApplicationChangedTime", -1);
		
        final Intent serviceIntent = new Intent(context, AppUsageDataCollectorService.class);
        serviceIntent.putExtra("ActiveApplicationPackageName", packageName);
        serviceIntent.putExtra("ActiveApplicationChangedTime", eventTime);
        // Hand the switch event to the collector service.
        context.startService(serviceIntent);
	}
}
