package com.ixsarix.core.lockout;

/**
 * Told when a lockout's time is up.
 */
public interface LockoutEndListener {
	/** @param ticksCount the tick count the lockout was started with */
	void onTimeout(int ticksCount);
}
