package com.zenrivio.activation;

import com.ixsarix.activities.DialogListener;
import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * Decides the activation screen's next step: the phone check (3) on a phone whose number is not yet
 * known, else the credentials (4); an activated device goes to the end (6).
 */
public class ActivationFlow {

	private static ActivationFlow sInstance;

	public final ActivationActivity activity;
	private final DialogListener listener;
	private int triggerId;

	private ActivationFlow(ActivationActivity activity, DialogListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static synchronized ActivationFlow create(ActivationActivity activity, DialogListener listener) {
		sInstance = new ActivationFlow(activity, listener);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public void setTriggerId(int triggerId) {
		this.triggerId = triggerId;
	}

	public void startFlow(ActivationActivity activity, boolean launchActivationCode) {
		RegistrationStorage storage = RegistrationStorage.getInstance(activity);
		ActivationManager manager = ActivationManager.getInstance(activity);
		if (storage.isActivated()) {
			manager.setState(6);
		} else if (!launchActivationCode && !storage.isTablet() && storage.getPhoneNumber().length() == 0) {
			manager.setState(3);
		} else {
			manager.setState(4);
		}
	}

	/** The automatic verification is over: it is no longer pending. */
	public void resumeFlow() {
		RegistrationStorage.getInstance(activity).setAutoVerifyPending(false);
	}
}
