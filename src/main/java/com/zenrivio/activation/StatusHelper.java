package com.zenrivio.activation;

/**
 * The activation screen's status helper; it lives from the screen's resume to its pause.
 */
public class StatusHelper {

	private static StatusHelper sInstance;

	private final ActivationActivity activity;

	private StatusHelper(ActivationActivity activity) {
		this.activity = activity;
	}

	public static synchronized StatusHelper create(ActivationActivity activity) {
		sInstance = new StatusHelper(activity);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}
}
