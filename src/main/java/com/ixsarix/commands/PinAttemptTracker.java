/*
 * Keeps the wrong-PIN count in DataStorage and the lockout start time in a private preferences
 * file. A single instance is kept per application context, and its lockout methods are
 * synchronized on it.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsarix.dataStorage.DataStorage;

/**
 * Counts the wrong PINs of SMS commands. After the last allowed attempt, SMS commands are
 * refused for the lockout duration; a right PIN or the end of the lockout resets the count.
 */
public class PinAttemptTracker {
	private static final int MAX_ATTEMPTS = 5;
	private static final int LOCKOUT_MINUTES = 30;
	private static final String PREFS = "sms_pin_attempts";
	private static final String KEY_LOCKOUT_START = "lockout_start";

	private static PinAttemptTracker sInstance;

	private final Context context;
	private final SharedPreferences prefs;

	private PinAttemptTracker(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized PinAttemptTracker getInstance(Context context) {
		// A new instance replaces the old one when the application context differs.
		if (sInstance == null || sInstance.context != context.getApplicationContext()) {
			sInstance = new PinAttemptTracker(context);
		}
		return sInstance;
	}

	public boolean isEnabled() {
		return true;
	}

	public int getMaxAttempts() {
		return MAX_ATTEMPTS;
	}

	/** In minutes. */
	public int getLockoutDuration() {
		return LOCKOUT_MINUTES;
	}

	public synchronized boolean isLockedOut() {
		long start = prefs.getLong(KEY_LOCKOUT_START, 0L);
		// No stored start (0) means there is no lockout.
		if (start == 0L) {
			return false;
		}
		// 30 minutes is 1,800,000 ms. Once that has passed, this call clears the count and the
		// start itself, so the next PIN gets five fresh attempts.
		if (System.currentTimeMillis() - start >= LOCKOUT_MINUTES * 60000L) {
			reset();
			return false;
		}
		return true;
	}

	public synchronized void onWrongPin() {
		DataStorage storage = DataStorage.getInstance(context);
		int attempts = storage.getWrongPinAttempts() + 1;
		storage.setWrongPinAttempts(attempts);
		// The fifth wrong PIN, and any later call at or over the limit, writes the current time as
		// the start, restarting the 30 minutes.
		if (attempts >= MAX_ATTEMPTS) {
			prefs.edit().putLong(KEY_LOCKOUT_START, System.currentTimeMillis()).apply();
		}
	}

	public synchronized void reset() {
		DataStorage.getInstance(context).setWrongPinAttempts(0);
		// apply writes to disk later, but later reads of these preferences already see the
		// removal.
		prefs.edit().remove(KEY_LOCKOUT_START).apply();
	}
}
