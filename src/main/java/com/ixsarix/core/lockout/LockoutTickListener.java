package com.ixsarix.core.lockout;

/**
 * Told of each tick of a lockout.
 */
public interface LockoutTickListener {
	void onTick(int remainingSeconds);
}
