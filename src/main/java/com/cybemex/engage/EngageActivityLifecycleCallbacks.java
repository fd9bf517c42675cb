/*
 * Decides whether the app is in the foreground by counting started activities, and remembers the
 * latest started or resumed activity. On each foreground start it shows in-app notifications for
 * the last authenticated user. On the first started activity it checks the stored polling settings
 * and queues an in-app polling task once the interval has passed. When the count drops to zero
 * outside a configuration change, it marks the app as in the background so that the next start
 * refreshes the registration. One instance, created lazily, is shared through getInstance.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * ActivityLifecycleCallbacks implementation for Engage, used verify app is in the foreground
 * for displaying in-app notifications.
 */
public class EngageActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static EngageActivityLifecycleCallbacks instance;
	/**
	 * Incremented in onActivityStarted and decremented in onActivityStopped, so it counts
	 * activities between start and stop.
	 */
	private int startedActivityCount = 0;
	/**
	 * Taken from the last stopped activity and kept until the next stop. During a rotation, the
	 * stop does not mark the app as in the background, and the new activity's start skips the
	 * foreground work.
	 */
	private boolean changingConfigurations = false;
	private boolean appInForeground = false;

	/**
	 * Changed only through setDisplayInAppNotiicationsOnStatup.
	 */
	private boolean displayInAppOnStartup = true;
	/**
	 * True at first and after any activity is destroyed, and cleared on every stop. It chooses the
	 * flags passed to show.
	 */
	private boolean firstResumePending = true;
	/**
	 * Set when the app goes to the background. It is cleared only after a refresh, so it survives
	 * starts where no users are stored yet.
	 */
	private boolean needsRefresh = false;
	private Activity currentActivity;

	public static EngageActivityLifecycleCallbacks getInstance()
	{
		if (instance == null)
		{
			instance = new EngageActivityLifecycleCallbacks();
		}
		return instance;
	}

	public Activity getCurrentActivity()
	{
		return this.currentActivity;
	}

	public boolean isAppInForeground()
	{
		return appInForeground;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		String.format(Locale.US, "Activity=%s destroyed", activity.getLocalClassName());
		this.firstResumePending = true;
		// Only when no activity is started does a destroy reset the notification manager's list
		// and firstInApp.
		if (startedActivityCount == 0)
		{
			InAppNotificationManager manager = InAppNotificationManager.getInstance();
			manager.notifications.clear();
			manager.firstInApp = true;
			String.format(Locale.US, "Clearing currentNotifications=%s", manager.notifications);
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		String.format(Locale.US, "Activity=%s paused", activity.getLocalClassName());
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		String.format(Locale.US, "Activity=%s resumed", activity.getLocalClassName());
		currentActivity = activity;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		String.format(Locale.US, "Activity=%s started", activity.getLocalClassName());

		// The pre-increment makes the count positive here, so only a configuration change skips
		// this block.
		if (++startedActivityCount > 0 && !changingConfigurations)
		{
			appInForeground = true;
			currentActivity = activity;
			// Non-zero display flags when starting after all activities were destroyed
			int flags = 0;
			// Flags are 3 only when no stop has happened since the last destroy or since creation,
			// and 0 otherwise.
			if (firstResumePending)
			{
				flags = 3;
			}

			// Display in-app notifications on startup
			if (EnginePreferences.getInstance(activity).getLastAuthenticatedUserId() != null && displayInAppOnStartup)
			{
				InAppNotificationManager.getInstance().show(activity, null, EnginePreferences.getInstance(activity).getLastAuthenticatedUserId(), flags, false, false, null);
			}

			// Poll for In-app notifications
			if (startedActivityCount == 1)
			{
				boolean canPoll = false;
				final InAppNotificationManager manager = InAppNotificationManager.getInstance();
				if (EnginePreferences.getInstance(activity.getApplicationContext()).getBoolean("pollingEnabled", true))
				{
					Date lastPolledDate = EnginePreferences.getInstance(activity.getApplicationContext()).getLastPolledDate();
					// The interval is stored in seconds, with a default of 259200 s (259,200,000
					// ms).
					long pollingInterval = TimeUnit.SECONDS.toMillis(EnginePreferences.getInstance(activity.getApplicationContext()).prefs.getLong("pollingInterval", 259200L));
					// A missing last-poll date counts as time zero, so the first check always
					// polls. For example, a poll 4 days ago gives 345,600,000 ms, which is more
					// than 259,200,000, so it polls.
					long pollingDiff = (new Date()).getTime() - (lastPolledDate != null ? lastPolledDate.getTime() : 0);
					String.format(Locale.US, "Checking to determine InApp polling LastPolledDate=%s, PollingDifference=%d, PollingInterval=%d", lastPolledDate, pollingDiff, pollingInterval);
					if (lastPolledDate == null || pollingDiff > pollingInterval)
					{
						String.format(Locale.US, "Polling interval has passed. PollingInterval=%d, PollingDifference=%d", pollingInterval, pollingDiff);
						canPoll = true;
					}
					String.format(Locale.US, "Polling interval has not passed. PollingInterval=%d, PollingDifference=%d", pollingInterval, pollingDiff);
				}
				String.format(Locale.US, "PollingEnabled=%s, CanPoll=%s", EnginePreferences.getInstance(activity.getApplicationContext()).getBoolean("pollingEnabled", true), canPoll);

				if (canPoll)
				{
					final Engage.EngageTask task = new Engage.EngageTask(Constants.Engage.RequestType.IN_APP_POLLING);
					task.runnable = manager.new PollingTask(activity);
					Engage.enqueueTask(task);
				}
			}

			// Refresh the registration after returning from the background
			if (needsRefresh && EnginePreferences.getInstance(activity.getApplicationContext()).getUsers() != null)
			{
				Engage.refreshRegistration();
				needsRefresh = false;
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		String.format(Locale.US, "Activity=%s stopped", activity.getLocalClassName());

		// This is read before the decrement so that the check below can tell a rotation from
		// leaving the app.
		changingConfigurations = activity.isChangingConfigurations();
		if (--startedActivityCount == 0 && !changingConfigurations)
		{
			appInForeground = false;
			currentActivity = null;
			needsRefresh = true;
			InAppNotificationManager.getInstance().firstInApp = true;
		}
		// After this, later starts pass flags 0 until another activity is destroyed.
		firstResumePending = false;
	}

	public void setDisplayInAppNotiicationsOnStatup(boolean enabled)
	{
		displayInAppOnStartup = enabled;
	}
}
