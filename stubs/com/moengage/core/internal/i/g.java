// Stand-in for the marketing SDK's shrunk core logger (the SDK's core is not served here): verbose lines and errors to the Android log.
package com.moengage.core.internal.i;

import android.util.Log;

public class g
{
	private static final String TAG = "MoECore";

	public static void a(String message)
	{
		Log.v(TAG, message);
	}

	public static void c(String message, Throwable t)
	{
		Log.e(TAG, message, t);
	}
}
