package com.zenrivio.activation;

import android.widget.Toast;

import com.ixsarix.activities.DialogListener;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.LicenseActivator;
import com.zenrivio.oobe.RegistrationInfo;
import com.zenrivio.oobe.RegistrationManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;

/**
 * The registration step (state 7): registers the typed account with the backend, then activates the
 * licence. Activated goes to the end (6); a refused licence leaves the device registered and goes on
 * to the main screen (14); a network error to 10; any other error back to the credentials (4).
 */
public class RegistrationHelper {

	private static RegistrationHelper sInstance;

	private final ActivationActivity activity;
	private final DialogListener listener;
	private volatile boolean cancelled;

	private RegistrationHelper(ActivationActivity activity, DialogListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static synchronized RegistrationHelper create(ActivationActivity activity, DialogListener listener) {
		sInstance = new RegistrationHelper(activity, listener);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public void start() {
		cancelled = false;
		final RegistrationStorage storage = RegistrationStorage.getInstance(activity);
		final RegistrationInfo info = new RegistrationInfo(storage.getEmail(), null,
				storage.getPhoneCountry() + storage.getPhoneNumber(), storage.getPin(), null, null);
		final RegistrationManager manager = RegistrationManager.getInstance(activity);
		final ActivationManager activation = ActivationManager.getInstance(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultCode result = manager.registerAccount(info);
				if (cancelled) {
					return;
				}
				if (result == ResultCode.SUCCESS || result == ResultCode.ALREADY_REGISTERED) {
					manager.storeInfo(info);
					storage.setSetupComplete(true);
					if (LicenseActivator.getInstance(activity).activate() == ResultCode.SUCCESS) {
						storage.setActivated(true);
						activation.setState(6);
					} else {
						listener.showMessage(activity.getString(R.string.activation_licence_refused), Toast.LENGTH_LONG);
						activation.setState(14);
					}
				} else if (result == ResultCode.ERROR_NETWORK) {
					activation.setState(10);
				} else {
					listener.showMessage(activity.getString(R.string.activation_error_registration, result.name()),
							Toast.LENGTH_LONG);
					activation.setState(4);
				}
			}
		}, "ActivationRegistration").start();
	}

	/** Drops the running registration's answer and returns to the credentials. */
	public void cancel() {
		cancelled = true;
		ActivationManager.getInstance(activity).setState(4);
	}
}
