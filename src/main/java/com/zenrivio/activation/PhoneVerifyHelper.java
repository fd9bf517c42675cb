package com.zenrivio.activation;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixsarix.activities.DialogListener;
import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The phone check (state 3): takes the SIM's number and country for the registration, then goes on
 * to the credentials (4).
 */
public class PhoneVerifyHelper {

	private static PhoneVerifyHelper sInstance;

	private final ActivationActivity activity;

	private PhoneVerifyHelper(ActivationActivity activity) {
		this.activity = activity;
	}

	public static synchronized PhoneVerifyHelper create(ActivationActivity activity, DialogListener listener) {
		sInstance = new PhoneVerifyHelper(activity);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	@SuppressWarnings({"MissingPermission", "HardwareIds"})
	public void start() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		String country = null;
		try {
			number = tm.getLine1Number();
			country = tm.getSimCountryIso();
		} catch (SecurityException e) {
			// without the phone permission the number is typed in by the user
		}
		RegistrationStorage.getInstance(activity).setPhone(country == null ? "" : country, number == null ? "" : number);
		ActivationManager.getInstance(activity).setState(4);
	}
}
