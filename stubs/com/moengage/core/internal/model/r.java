// Stand-in for the marketing SDK's shrunk core job info (the SDK's core is not served here): a scheduled job's parameters, its callback and whether it is to run again.
package com.moengage.core.internal.model;

import android.app.job.JobParameters;

import com.moengage.core.internal.g.a_2;

public class r
{
	public final JobParameters a;
	public final a_2 b;
	public boolean c;

	public r(JobParameters params, a_2 callback)
	{
		a = params;
		b = callback;
	}
}
