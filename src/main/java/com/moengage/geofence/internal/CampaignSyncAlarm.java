/*
 * On any broadcast, without checking its action, logs and then starts LocationIntentService; an
 * exception from either step is caught and passed to g.c with the tag instead of escaping
 * onReceive.
 */
package com.moengage.geofence.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.moengage.core.internal.i.g;

public class CampaignSyncAlarm extends BroadcastReceiver
{
	private static final String TAG = "Geofence_1.0.00_CampaignSyncAlarm";

	@Override public void onReceive(Context context, Intent intent)
	{
		try
		{
			g.a(TAG + " onReceive() : " +
					"Will try to sync campaigns");
			Intent serviceIntent = new Intent(context, LocationIntentService.class);
			context.startService(serviceIntent);
		}
		catch (Exception e)
		{
			g.c(TAG + " onReceive() : ", e);
		}
	}
}
