/*
 * Turns the keep-screen-on flag of the activation activity's window on or off.
 */
package com.zenrivio.activation;

import android.view.WindowManager;

import com.ixsarix.activities.DialogListener;

/**
 * Keeps the screen awake while a registration runs.
 */
public class AlertHelper {

	private static AlertHelper sInstance;

	private final ActivationActivity activity;

	private AlertHelper(ActivationActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each call replaces the held instance with one bound to the given activity.
	 */
	public static synchronized AlertHelper create(ActivationActivity activity, DialogListener listener) {
		sInstance = new AlertHelper(activity);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	/**
	 * The flag stays on the window until a call with false clears it.
	 */
	public void setAlertEnabled(boolean enabled) {
		if (enabled) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
