/*
 * Runs work on an IntentService worker thread by calling b_2.b(context).c(). Exceptions are caught
 * and passed to g.c.
 */
package com.moengage.geofence.internal;

import android.app.IntentService;
import android.content.Intent;

import com.moengage.core.internal.i.g;

public class LocationIntentService extends IntentService
{
	private static final String TAG = "Geofence_1.0.00_LocationIntentService";

	public LocationIntentService()
	{
		// The string names the service's worker thread.
		super("locationIntentService");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		try
		{
			g.a(TAG + " onHandleIntent() : " +
					"Inside location intent service.");
			b_2.b(getApplicationContext()).c();
		}
		catch (Exception e)
		{
			g.c(TAG + " onHandleIntent() : ", e);
		}
	}
}
