package com.ixsarix.core;

import com.ixsarix.core.lockout.LockoutEndListener;
import com.zenrivio.utils.LockoutTimer;

/**
 * A one-shot timeout on the main thread: when the time is up, the listener is told with the type
 * the timer was made with.
 */
public class TimeoutTimer extends LockoutTimer {

	public interface TimeoutListener extends LockoutEndListener {
	}

	public TimeoutTimer(long millis, int type, TimeoutListener listener, Object unused) {
		super(millis, type, Math.max(1L, millis), remaining -> { }, listener);
	}
}
