/*
 * Tracks activity lifecycle events across the whole process by counting creates, starts, resumes,
 * pauses, stops and destroys in shared static counters, each stamped with the time of its last
 * change. An instance must be constructed and registered as the application's lifecycle callbacks
 * before the static queries report real state; until then isApplicationInForeground returns true
 * and the destroyed and stopped queries return false. A resume marks the app foreground at once
 * and records the current and last host-app activity. A pause schedules a delayed check that moves
 * the app to background only if resumes no longer outnumber pauses, then lets the tab overlay
 * handler react.
 */
package com.evdedex.mobile.android.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.os.Bundle;
import android.os.Handler;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.visit.VisitService;

@TargetApi(14)
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks
{

	/**
	 * Set by the constructor; the static queries read the counters only once this is true, because
	 * the counters are null before then.
	 */
	private static boolean init = false;
	private static activityState resumed;
	private static activityState paused;
	private static activityState created;
	private static activityState destroyed;
	private static activityState started;
	private static activityState stopped;
	/**
	 * Created on the thread that loads this class, so the delayed background check posted by
	 * setAppBackground runs on that thread's looper.
	 */
	private static Handler appHandler = new Handler();
	/**
	 * Volatile so that the background worker thread's write is seen by callers of isAppForeground
	 * on other threads.
	 */
	static volatile boolean appForeground = false;

	/**
	 * Milliseconds of slack added to the current time when it is compared with a counter's last
	 * update.
	 */
	private static final long THRESHOLD = 1000;
	private static Activity currentForeGroundActivity = null;
	public static Activity lpActivity = null;
	private static Activity lastAppActivity;

	/**
	 * Remembers that the last recorded host activity was a TabActivity, so that its child
	 * activities do not replace it.
	 */
	private boolean lastAppActivityIsTab = false;

	/**
	 * Constructing a new handler resets every counter to zero, so any counts held by an earlier
	 * instance are lost.
	 */
	public ApplicationLifecycleHandler()
	{
		init = true;
		resumed = new activityState();
		paused = new activityState();
		created = new activityState();
		destroyed = new activityState();
        started = new activityState();
        stopped = new activityState();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		created.inc();
		currentForeGroundActivity = activity;
		if (LPMobileLog.isDebug())
			LPMobileLog.d("ApplicationLifecycleHandler - Created " + activity.getComponentName().getShortClassName() + " created: " + created + ", destroyed: "
					+ destroyed);
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		destroyed.inc();
		if (LPMobileLog.isDebug())
			LPMobileLog.d("ApplicationLifecycleHandler - Destroyed " + activity.getComponentName().getShortClassName() + " created: " + created + ", destroyed: " + destroyed);
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		resumed.inc();
		if (LPMobileLog.isDebug())
			LPMobileLog.d("ApplicationLifecycleHandler - Resume " + activity.getComponentName().getShortClassName() + " resume: " + resumed + ", paused: " + paused);
		setAppForeground();
		ServiceHelper.setCurrentActivity(activity);

		// Activities that ServiceHelper identifies as library activities are kept apart in
		// lpActivity; only the others become lastAppActivity.
		if (!ServiceHelper.isLPActivity(activity))
		{
			if (activity instanceof TabActivity)
			{
				lastAppActivityIsTab = true;
			}
			else
			{
				// A tab child whose parent has the same local class name as the last recorded
				// activity returns early, so lastAppActivity keeps pointing at the tab host.
				if (lastAppActivityIsTab)
				{
					Activity parent = activity.getParent();
					if (parent != null)
					{
						if (lastAppActivity.getLocalClassName().equals(parent.getLocalClassName()))
						{
							return;
						}
					}
				}
			}
			lastAppActivity = activity;
		}
		else
		{
			lpActivity = activity;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		paused.inc();
		if (LPMobileLog.isDebug())
			LPMobileLog.d("ApplicationLifecycleHandler - Pause " + activity.getComponentName().getShortClassName() + " resume: " + resumed + ", paused: " + paused);
		setAppBackground();
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
        started.inc();
        if (LPMobileLog.isDebug())
            LPMobileLog.d("ApplicationLifecycleHandler - Start " + activity.getComponentName().getShortClassName() + " started: " + started + ", stopped: " + stopped);

	}

	@Override
	public void onActivityStopped(Activity activity)
	{
        stopped.inc();
        if (LPMobileLog.isDebug())
            LPMobileLog.d("ApplicationLifecycleHandler - Stop " + activity.getComponentName().getShortClassName() + " started: " + started + ", stopped: " + stopped);
	}

	static boolean isApplicationInForeground()
	{
		boolean appState = true;
		long currentTime = System.currentTimeMillis();
		if (init && (resumed.lastUpdate <= currentTime + THRESHOLD || paused.lastUpdate <= currentTime + THRESHOLD))
		{
			// With balanced callbacks, for example 3 resumes and 3 pauses, the result is false;
			// one extra resume makes it true.
			appState = (resumed.count > paused.count);
			if (LPMobileLog.isDebug())
			{
				LPMobileLog.d("ApplicationLifecycleHandler.isApplicationInForeground state is:" + appState + ", current time: " + currentTime + ", resume: " + resumed + ", paused: "
						+ paused);
			}
		} else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("ApplicationLifecycleHandler.isApplicationInForeground - return default true - not init or didn't pass the threshold");
            }
        }

		return appState;
	}

	public static boolean isApplicationDestroyed()
	{
		boolean appState = false;
		long currentTime = System.currentTimeMillis();
		if (init && (destroyed.lastUpdate <= System.currentTimeMillis() + THRESHOLD || created.lastUpdate <= System.currentTimeMillis() + THRESHOLD))
		{
			// Reports destroyed once destroys have caught up with creates, for example created 2
			// and destroyed 2 gives true.
			appState = (destroyed.count >= created.count);
			if (LPMobileLog.isDebug())
			{
				LPMobileLog.d("ApplicationLifecycleHandler.isApplicationDestroyed state is: " + appState + ", current time: " + currentTime + ", created: " + created + ", destroyed: "
						+ destroyed);
			}
		} else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("ApplicationLifecycleHandler.isApplicationDestroyed - return default false - not init or didn't pass the threshold");
            }
        }

		return appState;
	}

    public static boolean isApplicationStopped()
    {
        boolean appState = false;
        long currentTime = System.currentTimeMillis();
        if (init) {
            // Allows one started activity that is not yet stopped: started 3 and stopped 2 gives
            // true because 2 >= 3-1, while started 3 and stopped 1 gives false.
            appState = (stopped.count >= started.count-1);
        }
        if (LPMobileLog.isDebug())
        {
            LPMobileLog.d("ApplicationLifecycleHandler.isApplicationStopped state: " + appState + ", current time: " + currentTime + ", started: " + started + ", stopped: "
                    + stopped);
        }

        return appState;
    }

	public static boolean isMyLifecycleHandlerInit()
	{
		return init;
	}

	private static void setAppBackground()
	{
		// The 150 ms delay lets the next activity's resume, which follows a pause when switching
		// activities, be counted before the check compares resumes with pauses.
		appHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The check runs on a fresh thread, so the tab overlay handler's handleTab is not
				// invoked on the looper thread that ran the delayed task.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						boolean toBackground;
						// Locking the class makes the count check and the write of appForeground
						// one step, so setAppForeground cannot run between them.
						synchronized (ApplicationLifecycleHandler.class)
						{
							toBackground = !isApplicationInForeground();
							if (toBackground)
							{
								appForeground = false;
							}
						}
						if (toBackground)
						{
							LPMobileLog.i("<setAppBackground> START Set app to background only if all activity in pause state ");
							if (VisitService.getTabOverlayHandler() != null)
							{
								VisitService.getTabOverlayHandler().handleTab();
							}
						}
					}

				}).start();
			}
		}, 150);

	}

	private void setAppForeground()
	{
		synchronized (ApplicationLifecycleHandler.class)
		{
			appForeground = true;
		}
	}

	public static boolean isAppForeground()
	{
		return appForeground;
	}

	public static Activity getCurrentForeGroundActivity()
	{
		return currentForeGroundActivity;
	}

	public static Activity getLastAppActivity()
	{
		return lastAppActivity;
	}

	/**
	 * Counter for one kind of lifecycle event plus the wall-clock time of its last change;
	 * lastUpdate starts at construction time, so it holds a value even before the first event.
	 */
	private class activityState
	{
		private int count = 0;
		private long lastUpdate;

		public activityState()
		{
			lastUpdate = System.currentTimeMillis();
		}

		private void inc()
		{
			lastUpdate = System.currentTimeMillis();
			count++;
		}

		@Override
		public String toString()
		{
			return "activityState{" + "count=" + count + ", lastUpdate=" + lastUpdate + '}';
		}
	}
	
}
