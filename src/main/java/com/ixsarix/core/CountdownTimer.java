package com.ixsarix.core;

import com.zenrivio.utils.LockoutTimer;

/**
 * The lock screen's lockout countdown: ticks with the seconds left every interval (in
 * milliseconds), then ends with the retry count it was started with.
 */
public class CountdownTimer extends LockoutTimer {

	public CountdownTimer(long durationMillis, int retryCount, int intervalMillis,
			final LockoutCallbacks.LockoutTickListener tickListener, final LockoutCallbacks.LockoutEndListener endListener) {
		super(durationMillis, retryCount, (long) intervalMillis, remaining -> tickListener.onSecondsRemaining(remaining),
				count -> endListener.onLockoutEnd(count));
	}
}
