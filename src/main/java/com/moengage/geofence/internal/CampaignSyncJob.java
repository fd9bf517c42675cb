/*
 * Runs as a JobService. onStartJob hands the job parameters and this service, wrapped in r, to
 * b_2. When the work reports back through jobComplete, that method calls jobFinished.
 */
package com.moengage.geofence.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.moengage.core.internal.i.g;
import com.moengage.core.internal.model.r;

public class CampaignSyncJob extends JobService
		implements com.moengage.core.internal.g.a_2
{
	private static final String TAG = "Geofence_1.0.00_CampaignSyncJob";

	@Override public boolean onStartJob(JobParameters params)
	{
		g.a(TAG + " onStartJob() : " +
				"Will try to sync campaigns.");
		b_2.b(getApplicationContext()).a(new r
				(params, this));
		// Returning true tells the system the work is still running, so the job stays active until
		// jobFinished is called.
		return true;
	}

	@Override public boolean onStopJob(JobParameters params)
	{
		// Returning false asks the system not to reschedule a job that was stopped early.
		return false;
	}

	@Override public void jobComplete(r jobInfo)
	{
		try
		{
			g.a(TAG + " jobCompleted() : " +
					"Job completed. Releasing lock.");
			// jobFinished takes the JobParameters and a needs-reschedule flag, which come from
			// jobInfo.a and jobInfo.c.
			jobFinished(jobInfo.a, jobInfo.c);
		}
		catch (Exception e)
		{
			g.c(TAG + " jobCompleted() : Exception: ", e);
		}
	}
}
