/*
 * Counts the app as in the foreground only when two checks agree: a running process named after
 * the package has foreground importance, and the top activity of the most recent task belongs to
 * the package.
 */
package com.renratro.android.verizon.vmsp.appstate;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether the program is what the user sees: its process in the foreground and its package owning
 * the top task.
 */
public final class AppStateChecker
{
	private AppStateChecker()
	{
	}

	public static boolean isAppInForeground( Context context, ActivityManager activityManager )
	{
		String packageName = context.getPackageName();
		List< ActivityManager.RunningAppProcessInfo > processes = activityManager.getRunningAppProcesses();
		// When no process list is available, the app is treated as in the background.
		if ( processes == null )
		{
			return false;
		}
		for ( ActivityManager.RunningAppProcessInfo process : processes )
		{
			if ( process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& packageName.equals( process.processName ) )
			{
				// Only the most recent task is asked for; an empty list or a missing top activity
				// counts as background.
				List< ActivityManager.RunningTaskInfo > tasks = activityManager.getRunningTasks( 1 );
				return !tasks.isEmpty() && tasks.get( 0 ).topActivity != null
						&& packageName.equals( tasks.get( 0 ).topActivity.getPackageName() );
			}
		}
		return false;
	}
}
