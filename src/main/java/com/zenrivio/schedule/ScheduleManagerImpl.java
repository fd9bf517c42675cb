/*
 * Keeps named schedules in a map mirrored to a repository, and arms one elapsed-realtime wakeup
 * alarm for the earliest pending due time. set, delete, get and reset change the map under the
 * object lock. initialize restores saved clock and time-zone offsets, loads schedules and queues a
 * check. Checks run on a single-thread executor, where fireDueSchedules recomputes due times after
 * a clock or zone change, marks due items as firing, rearms the alarm and fires them outside the
 * lock. Each schedule reports back through finishSchedule, which saves the new state and queues
 * another check when needed.
 */
package com.zenrivio.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.annotation.FindBugsSuppressWarnings;
import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.utils.AlarmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

public class ScheduleManagerImpl extends GenericDelegable
implements ScheduleManager {
	private static final String TAG = "ScheduleManagerImpl";
	/**
	 * Long.MAX_VALUE means no alarm is armed; new due times are compared against this value to
	 * decide whether another check is needed.
	 */
	private long nextAlarmTime;
	private final Map<String, ScheduleItem> schedules;
	private final ThreadPoolExecutor executor;
	/**
	 * A reused buffer touched only by fireDueSchedules on the single executor thread; it is
	 * cleared after each pass.
	 */
	private final List<ScheduleItem> dueSchedules;
	private final PendingIntent alarmIntent;
	private final ScheduleRepository repository;
	/**
	 * Wall clock minus elapsedRealtime, captured at the last recalculation; drift from this value
	 * shows that the wall clock was changed.
	 */
	private long clockOffset;
	private int timeZoneOffset;

	/**
	 * Internal comparator to sort schedules by due time.
	 */
	@FindBugsSuppressWarnings("SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
	private final static class ScheduleTimeComparator
		implements Comparator<ScheduleItem>  {
		@Override
		public int compare(ScheduleItem t0, ScheduleItem t1) {
			// Compares instead of subtracting, so extreme values such as Long.MIN_VALUE cannot
			// overflow the int result.
			return (t0.dueTime < t1.dueTime) ? -1 : ((t0.dueTime == t1.dueTime) ? 0 : 1);
		}
	}

	/**
	 * Internal task to check for any due schedule and fire them if necessary.
	 */
	private final class CheckScheduleTask
		extends TraceableRunnable {
		private final Context appContext;
		private final AliveLock aliveLock;

		public CheckScheduleTask(Context context) {
			super(TAG, "CheckSchedule");
			this.appContext = context.getApplicationContext();
			// The wake lock is taken at submission so the device can stay awake until the queued
			// task starts; run takes it again before doing its work.
			aliveLock = new AliveLockManagerDelegate(context)
				.acquireAliveLock(TAG);
			aliveLock.acquireWakeLock(context,1,10000L);
		}

		@Override
		public void run() {
			aliveLock.acquireWakeLock(appContext,1,10000L);
			try {
				fireDueSchedules();
			} catch (Exception e) {
				Tracer.w(TAG, "FirerTask.run()", e);
			}
			aliveLock.release(appContext);
		}
	}

	public ScheduleManagerImpl(Context context) {
		super(context);
		nextAlarmTime = Long.MAX_VALUE;
		schedules = new HashMap<String, ScheduleItem>();
		executor = BackgroundWorker.newPrivateExecutor(1, "ScheduleManagerImpl");
		dueSchedules = new ArrayList<ScheduleItem>();
		repository = new ScheduleRepository(getContext());

		// With request code 0 and FLAG_UPDATE_CURRENT this is the same PendingIntent every time,
		// so each new alarm replaces the previous one and cancel removes it.
		Intent intent = new Intent(getContext(),ScheduleEventReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(
				getContext(),0,intent,
				PendingIntent.FLAG_UPDATE_CURRENT
				|PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public String getName() {
		return "mfe.schedule";
	}

	/**
	 * Submit a new check task if necessary.
	 */
	private void submitCheckTask() {
		// A queued task will already see every later change, so repeated triggers collapse into
		// one pending check; a task that is already running is not in the queue, so a new one can
		// still line up behind it.
		if (executor.getQueue().isEmpty()) {
			executor.submit(new CheckScheduleTask(getContext()));
		}
	}

	/**
	 * Fire schedules.
	 * This API must be invoked by {@link CheckScheduleTask} only.
	 */
	private final void fireDueSchedules() {
		Framework.getInstance(getContext()).waitUntilInitialized();
		long systemClock = System.currentTimeMillis();
		long monoClock = SystemClock.elapsedRealtime();
		// Example: wall clock 1,000,000 and elapsed 400,000 give an offset of 600,000; moving the
		// clock forward 5 s gives 605,000, and the difference of 5,000 exceeds the 1,000
		// threshold, so due times are recalculated.
		long offset = systemClock - monoClock;
		int tzOffset = TimeZone.getDefault().getOffset(systemClock);
		long alarmTime;

		synchronized (this) {
			if (Math.abs(offset - clockOffset) > 1000
			|| tzOffset != timeZoneOffset) {
				recalculateSchedules(systemClock,offset,tzOffset);
			}
			alarmTime = collectDueSchedules(monoClock,dueSchedules);
			setAlarm(alarmTime);
		}

		// Sorted earliest first and fired outside the lock, so callbacks can re-enter the
		// synchronized finishSchedule.
		Collections.sort(dueSchedules,new ScheduleTimeComparator());
		for (ScheduleItem schedule : dueSchedules) {
			fireSchedule(schedule,systemClock);
		}
		dueSchedules.clear();
	}

	/**
	 * Fire a single schedule.
	 * <em>It is a callee's responsibility to invoke the callback's onFinish()</em>.
	 *
	 * @param schedule	specific schedule to fire.
	 * @param firingTime	the wall-clock time of firing.
	 */
	private final void fireSchedule(ScheduleItem schedule,long firingTime) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "fire: " + schedule);
		}

		// onFinish passes a null delay and onPostpone passes a boxed one; finishSchedule chooses
		// between finish and postpone on that null.
		schedule.fire(getContext(),new ScheduleCallback() {
			@Override
			public void onFinish() {
				finishSchedule(schedule,firingTime,null);
			}

			@Override
			public void onPostpone(long delay) {
				finishSchedule(schedule,firingTime,Long.valueOf(delay));
			}
		});
	}

	/**
	 * Mark a schedule as fired if the schedule instance has not been replaced.
	 *
	 * @param schedule
	 * @param firingTime			the applied firing time.
	 * @param postponedTime		the postpone delay, or null when finished.
	 */
	private final synchronized void finishSchedule(ScheduleItem schedule
			,long firingTime,Long postponedTime) {
		// Ignores callbacks for items that are not firing, or that the map no longer holds by
		// equals, for example after delete or reset.
		if (!schedule.firing
		||!schedules.containsValue(schedule)) {
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "invalid: " + schedule);
			}
			return;
		}

		long monoClock = clockOffset + SystemClock.elapsedRealtime();
		if (postponedTime == null) {
			schedule.finish(getContext(),monoClock,clockOffset,firingTime);
		} else {
			schedule.postpone(getContext(),monoClock,clockOffset
					,postponedTime.longValue());
		}
		repository.update(schedule);

		// Check for the next alarm time.
		if (schedule.dueTime < nextAlarmTime) {
			submitCheckTask();
		}

		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "finish: " + schedule);
		}
	}

	/**
	 * Gather and return due schedules <b>synchronously</b>.
	 *
	 * @param clock the elapsed realtime to compare against.
	 * @param due place of due schedules.
	 * @return next alarm time.
	 */
	private final long collectDueSchedules(long clock
			,Collection<ScheduleItem> due) {
		long alarm = Long.MAX_VALUE;
		for (ScheduleItem schedule : schedules.values()) {
			// Items already firing are neither collected again nor counted toward the next alarm.
			if (schedule.firing) {
				continue;
			}

			// Example: with clock 5000 and due times 4000, 7000 and 6000, the first item is
			// collected and the returned alarm is 6000.
			if (clock >= schedule.dueTime) {
				schedule.firing = true;
				due.add(schedule);
			} else if (alarm > schedule.dueTime) {
				alarm = schedule.dueTime;
			}
		}
		return alarm;
	}

	/**
	 * Recalculate due times of schedules <b>synchronously</b>.
	 *
	 * @param clock			the current wall-clock time.
	 * @param offset		the wall-clock minus elapsed realtime offset.
	 * @param tzOffset	the current time zone offset.
	 */
	private final void recalculateSchedules(long clock, long offset
			,int tzOffset) {
		clockOffset = offset;
		timeZoneOffset = tzOffset;
		// While due times are being rewritten the stored offsets are zero, which initialize treats
		// as having no saved state.
		ScheduleStateStore.save(getContext(),0,0);

		for (ScheduleItem schedule : schedules.values()) {
			// Only items whose due time updateDueTime reports as changed are written back to the
			// repository.
			if (schedule.updateDueTime(getContext(),clock,offset)) {
				repository.update(schedule);
				if (Tracer.isLoggable(TAG, Log.DEBUG)) {
					Tracer.d(TAG, "update: " + schedule);
				}
			}
		}

		ScheduleStateStore.save(getContext(),clockOffset,timeZoneOffset);
	}

	/**
	 * Set the wake-up alarm to the given elapsed realtime, or cancel it.
	 *
	 * @param time	next alarm time, Long.MAX_VALUE for none.
	 */
	private final void setAlarm(long time) {
		nextAlarmTime = time;
		AlarmManager am = (AlarmManager)getContext()
				.getSystemService(Context.ALARM_SERVICE);
		// Long.MAX_VALUE, which collectDueSchedules returns when nothing is pending, cancels the
		// alarm instead of setting it.
		if (Long.MAX_VALUE != nextAlarmTime) {
			AlarmUtils.set(am,AlarmManager.ELAPSED_REALTIME_WAKEUP
					,nextAlarmTime,alarmIntent);
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "set alarm to ["
						+ (time - SystemClock.elapsedRealtime())
						+ "] milliseonds later.");
			}
		} else {
			am.cancel(alarmIntent);
			Tracer.d(TAG, "Stopped alarm.");
		}
	}

	@Override
	public synchronized void delete(String scheduleName) {
		initializationCheck(true);
		ScheduleItem schedule = schedules.remove(scheduleName);
		// Storage is touched only when the name was present in memory.
		if (schedule != null) {
			repository.delete(scheduleName);
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "delete: " + scheduleName);
			}
		}
	}

	@Override
	public synchronized Schedule get(String scheduleName) {
		initializationCheck(true);
		ScheduleItem schedule = schedules.get(scheduleName);
		return (schedule == null
				? (null) : (schedule.toSchedule(clockOffset)));
	}

	@Override
	public synchronized void initialize() {
		clockOffset = ScheduleStateStore.getClockOffset(getContext());
		timeZoneOffset = ScheduleStateStore.getTimeZoneOffset(getContext());
		long clock = System.currentTimeMillis();
		long monoClock = SystemClock.elapsedRealtime();
		long offset = clock - monoClock;

		// A zero offset means nothing was saved yet, so the current offsets are captured and
		// stored.
		if (clockOffset == 0) {
			clockOffset = offset;
			timeZoneOffset = TimeZone.getDefault().getOffset(clock);
			ScheduleStateStore.save(getContext(),clockOffset,timeZoneOffset);
		}

		repository.load(schedules);
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "Loaded: " + schedules);
		}

		for (ScheduleItem schedule : schedules.values()) {
			// A due time of Long.MIN_VALUE marks an item whose due time was never computed.
			if (Long.MIN_VALUE == schedule.dueTime) {
				schedule.updateDueTime(getContext(),clock,clockOffset);
				repository.update(schedule);
				if (Tracer.isLoggable(TAG, Log.DEBUG)) {
					Tracer.d(TAG, "update (during initialization): " + schedule);
				}
			}
		}

		// Overdue schedules fire after a restart because the queued task waits for framework
		// initialization before checking.
		submitCheckTask();
		super.initialize();
	}

	public synchronized void onEvent(Intent intent) {
		initializationCheck(true);
		submitCheckTask();
	}

	@Override
	public synchronized void reset() {
		// Items still firing then fail the map check in finishSchedule, so their results are
		// dropped.
		schedules.clear();
		repository.clear();
	}

	@Override
	public synchronized void set(String scheduleName
			,ScheduleTrigger trigger
			,ScheduleReminder reminder) {
		initializationCheck(true);
		long monoClock = clockOffset + SystemClock.elapsedRealtime();
		ScheduleItem schedule = schedules.get(scheduleName);
		// A new item starts with zero state, while an existing one keeps its state and only takes
		// the new trigger and reminder.
		if (schedule == null) {
			schedule = new ScheduleItem(scheduleName,trigger,reminder
					,monoClock,0L,0,0);
			schedules.put(scheduleName,schedule);
		} else {
			schedule.trigger = trigger;
			schedule.reminder = reminder;
		}
		schedule.updateDueTime(getContext(),monoClock,clockOffset);

		repository.save(schedule);
		// A due time later than the armed alarm needs no check now, because it is collected when
		// that alarm fires.
		if (schedule.dueTime < nextAlarmTime) {
			submitCheckTask();
		}

		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "set: " + schedule);
		}
	}
}
