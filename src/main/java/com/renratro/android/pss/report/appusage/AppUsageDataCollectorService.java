package com.renratro.android.pss.report.appusage;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.Date;

/**
 * Background service for receiving notifications when active application
 * changes.  Records durations for these switching events, assigns these
 * durations to buckets, and aggregates the durations by application.
 */
public class AppUsageDataCollectorService extends Service {

	private AppUsageReport report;
	private AppUsage usage;
	private String activePackageName;
	/**
	 * activeSince and windowStart stay null until the first non-IDLE switch arrives.
	 */
	private Date activeSince;
	private Date windowStart;

	/**
	 * Binder through which the collected report is taken.
	 */
	private final IBinder binder = new AppUsageBinder();

	/**
	 * Constructor
	 */
	public AppUsageDataCollectorService() {
		activeSince = null;
		windowStart = null;
		usage = new AppUsage();
		report = new AppUsageReport();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, and there is no switch to record then.
		if (intent == null)
			return START_NOT_STICKY;

		Date eventTime = new Date();
		// A missing time extra yields -1 milliseconds.
		eventTime.setTime(intent.getLongExtra("ActiveApplicationChangedTime", -1));
		// Elapsed time must be credited to the previous app before setActiveApplication replaces
		// it, so this order matters.
		recordUsage(eventTime);
		setActiveApplication(intent.getStringExtra("ActiveApplicationPackageName"), eventTime);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Set the single active variable that's necessary for knowing how long the
	 * application is in use.  Update the window
	 *
	 * @param packageName The package name of the application in question.
	 * @param now The time of the switch event.
	 */
	private void setActiveApplication(String packageName, Date now) {
		activePackageName = packageName;

		// An IDLE switch leaves activeSince and windowStart unchanged, and recordUsage credits
		// nothing while IDLE is active.
		if (!activePackageName.equals("IDLE")) {
			activeSince = now;
			windowStart = roundToWindow(now);
		}
	}

	/**
	 * Update the records for the current aggregation window with a new time
	 * increment.
	 *
	 * Compute the number of seconds that have transpired, and notify `usage' that
	 * this amount of time elapsed for its `activePackageName'.  Then round the
	 * current time to the current window, and see if it has
	 * changed.  If it has, then add this aggregation to `report', and create a
	 * new aggregator.
	 *
	 * @param now Current time.
	 */
	private void recordUsage(Date now) {
		if ((activePackageName != null) && !activePackageName.equals("IDLE")) {
			// Time counts from the last non-IDLE switch. For example, 10:00:00.000 to 10:01:30.900
			// is 90900 ms, and integer division gives 90 s.
			long durationInMillis = now.getTime() - activeSince.getTime();
			long durationInSecs = durationInMillis / 1000;
			usage.UpdateApplicationUsage(activePackageName, durationInSecs);
		}
		rollWindow(now);
	}

	/**
	 * If the aggregation window has rolled over, aggregate `usage' into
	 * `report', and establish a fresh usage aggregator for the new window.
	 *
	 * @param now Current time
	 */
	private void rollWindow(Date now) {
		Date afterRound = roundToWindow(now);
		// Nothing rolls over before the first non-IDLE switch has set windowStart.
		if (windowStart != null) {
			if (!afterRound.equals(windowStart)) {
				// The old usage is filed under the old window start, including the duration just
				// added for the current event.
				report.InsertAppsUsageStats(windowStart, usage);
				windowStart = afterRound;
				usage = new AppUsage();
			}
		}
	}

	/**
	 * Map a time to the aggregation window it belongs to.
	 *
	 * @param now The time present.
	 * @return The date identifying the window of {@code now}.
	 */
	private Date roundToWindow(Date now) {
		final int window_minutes = 10;
		return org.apache.commons.lang3.time.a_2.b(now, window_minutes);
	}

	/**
	 * Hands out the collected report and starts a fresh one.
	 */
	public class AppUsageBinder extends Binder {

		/**
		 * @return An AppUsageReport with relevant data, or null if there's no data
		 */
		public SharedEntity takeReport() {
			AppUsageReport ret;

			// The window in progress is not included; its usage joins a report only after the
			// window rolls over. An empty report returns null and is kept.
			if (report.AppsUsageStatsByTimeWindow.isEmpty()) {
				ret = null;
			} else {
				ret = report;
				// The handed-out report is replaced, so later windows go into a new object.
				report = new AppUsageReport();
			}
			return ret;
		}
	}
}
