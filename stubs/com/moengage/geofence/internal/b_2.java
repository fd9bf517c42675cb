// Stand-in for the marketing SDK's geofence controller (its campaign server can't be had): a campaign sync finds no campaigns to fetch, records when it ran and ends the job that asked for it.
package com.moengage.geofence.internal;

import android.content.Context;

import com.moengage.core.internal.model.r;

public class b_2
{
	private static b_2 instance;

	private final Context context;

	private b_2(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized b_2 b(Context context)
	{
		if (instance == null)
		{
			instance = new b_2(context);
		}
		return instance;
	}

	/** Syncs the campaigns for a scheduled job, then tells the job it is done. */
	public void a(r jobInfo)
	{
		c();
		jobInfo.c = false;
		jobInfo.b.jobComplete(jobInfo);
	}

	/** Syncs the campaigns: there is no campaign server here, so only the time of the sync is kept. */
	public void c()
	{
		context.getSharedPreferences("geofence_sync", Context.MODE_PRIVATE).edit()
				.putLong("last_sync", System.currentTimeMillis()).apply();
	}
}
