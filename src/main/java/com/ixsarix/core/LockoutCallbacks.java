package com.ixsarix.core;

/**
 * What a lockout countdown tells its owner: each second left, and its end.
 */
public final class LockoutCallbacks {

	private LockoutCallbacks() {
	}

	public interface LockoutTickListener {
		void onSecondsRemaining(int remaining);
	}

	public interface LockoutEndListener {
		/** @param retryCount the count the countdown was started with */
		void onLockoutEnd(int retryCount);
	}
}
