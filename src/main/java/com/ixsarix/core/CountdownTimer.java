package com.ixsarix.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A lockout countdown on the main thread: ticks with the seconds left every interval, then ends.
 */
public class CountdownTimer {
	private final long duration;
	private final int retryCount;
	private final int interval;
	private final LockoutCallbacks.LockoutTickListener tickListener;
	private final LockoutCallbacks.LockoutEndListener endListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long endTime;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = endTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				if (endListener != null) {
					endListener.onLockoutEnd(retryCount);
				}
				return;
			}
			if (tickListener != null) {
				tickListener.onSecondsRemaining((int) ((left + 999) / 1000));
			}
			handler.postDelayed(this, Math.min(interval, left));
		}
	};

	public CountdownTimer(long durationMillis, int retryCount, int intervalMillis,
			LockoutCallbacks.LockoutTickListener tickListener, LockoutCallbacks.LockoutEndListener endListener) {
		this.duration = durationMillis;
		this.retryCount = retryCount;
		this.interval = Math.max(1, intervalMillis);
		this.tickListener = tickListener;
		this.endListener = endListener;
	}

	public void start() {
		endTime = SystemClock.elapsedRealtime() + duration;
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void cancel() {
		handler.removeCallbacks(tick);
	}
}
