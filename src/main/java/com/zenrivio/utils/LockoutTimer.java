/*
 * Counts a lockout down on the main looper once start() is called. A Runnable compares
 * elapsedRealtime with a fixed end time, reports the whole seconds left, reposts itself one unit
 * later, and calls the end listener once time is up. cancel() stops further ticks; start() again
 * restarts the full duration.
 */
package com.zenrivio.utils;

import com.ixsarix.core.lockout.LockoutEndListener;
import com.ixsarix.core.lockout.LockoutTickListener;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A lockout on the main thread: a tick with the seconds left every time unit (in seconds), then
 * the timeout with the tick count it was started with.
 */
public class LockoutTimer {
	private final long duration;
	private final int maxTicks;
	private final long unitMillis;
	private final LockoutTickListener tickListener;
	private final LockoutEndListener endListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long endTime;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = endTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				endListener.onTimeout(maxTicks);
				return;
			}
			// Rounds up: 10500 ms left reports 11 and 500 ms reports 1, so 0 is never ticked.
			tickListener.onTick((int) ((left + 999) / 1000));
			// The last wait is cut to the time left so the timeout is not late.
			handler.postDelayed(this, Math.min(unitMillis, left));
		}
	};

	public LockoutTimer(long millisInFuture, int maxTicks, int timeUnitSeconds, LockoutTickListener tickListener,
			LockoutEndListener endListener) {
		// A unit below one second becomes one second.
		this(millisInFuture, maxTicks, Math.max(1, timeUnitSeconds) * 1000L, tickListener, endListener);
	}

	protected LockoutTimer(long millisInFuture, int maxTicks, long unitMillis, LockoutTickListener tickListener,
			LockoutEndListener endListener) {
		this.duration = millisInFuture;
		this.maxTicks = maxTicks;
		this.unitMillis = Math.max(1L, unitMillis);
		this.tickListener = tickListener;
		this.endListener = endListener;
	}

	public void start() {
		endTime = SystemClock.elapsedRealtime() + duration;
		// Drops a pending tick so a restart does not run two chains.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void cancel() {
		handler.removeCallbacks(tick);
	}
}
