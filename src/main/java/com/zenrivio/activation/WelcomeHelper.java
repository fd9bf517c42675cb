/*
 * Chooses the screen that follows activation, and can later finish that screen by its request
 * code.
 */
package com.zenrivio.activation;

import android.content.Intent;

import com.zenrivio.app.IntentFactory;

/**
 * After activation: opens the action asked for at the start, else the welcome screen, and closes the
 * activation screen.
 */
public class WelcomeHelper {

	/**
	 * Request code that ties the launch in showWelcome to dismiss.
	 */
	private static final int REQUEST_WELCOME = 1001;

	private static WelcomeHelper sInstance;

	private final ActivationActivity activity;

	private WelcomeHelper(ActivationActivity activity) {
		this.activity = activity;
	}

	public static synchronized WelcomeHelper create(ActivationActivity activity) {
		sInstance = new WelcomeHelper(activity);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public void showWelcome(boolean fromHamburger) {
		String action = ActivationManager.getInstance(activity).getActionAfterActivation();
		// A stored action from ActivationManager wins. WelcomeActivity opens only when that action
		// is null.
		Intent intent = action != null ? IntentFactory.create(activity, action)
				: new Intent(activity, WelcomeActivity.class);
		if (fromHamburger) {
			// When the call comes from the menu, CLEAR_TOP makes the started screen close any
			// activities above an existing copy of it in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		activity.startActivityForResult(intent, REQUEST_WELCOME);
		activity.finish();
	}

	public void dismiss() {
		activity.finishActivity(REQUEST_WELCOME);
	}
}
