/*
 * Wraps the platform's device policy service for one admin component. One instance per application
 * context keeps the admin's state in live data, which is set when the instance is built and again
 * on each refresh. Activation goes through the system prompt's intent. Removal and the wipe run
 * only while the admin is active.
 */
package com.ixsarix.managers;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zenrivio.android.logging.Logger;
import com.quavevex.suite.core.WSDeviceReceiver;

/**
 * The app's device admin (WSDeviceReceiver): whether it is active, as a value and as live data
 * that the screens observe, the system's prompt to activate it, and the admin's wipe.
 */
public class DeviceAdminManager {
	private static final String TAG = "DeviceAdminManager";
	private static DeviceAdminManager sInstance;

	private final Context context;
	private final DevicePolicyManager policyManager;
	private final ComponentName admin;
	/**
	 * Set only through postValue, which reaches observers later on the main thread, so right after
	 * construction its value may still be null.
	 */
	private final MutableLiveData<Boolean> adminState = new MutableLiveData<Boolean>();

	private DeviceAdminManager(Context context) {
		this.context = context.getApplicationContext();
		policyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		admin = new ComponentName(this.context, WSDeviceReceiver.class);
		adminState.postValue(isAdminActive());
	}

	public static synchronized DeviceAdminManager getInstance(Context context) {
		// A caller passing any context of the same application gets the kept instance; a different
		// application context builds a new one.
		if (sInstance == null || sInstance.context != context.getApplicationContext()) {
			sInstance = new DeviceAdminManager(context);
		}
		return sInstance;
	}

	public boolean isAdminActive() {
		// A device without the policy service counts as having no active admin.
		return policyManager != null && policyManager.isAdminActive(admin);
	}

	public boolean isEnabled() {
		return isAdminActive();
	}

	public boolean isDeviceAdminEnabled() {
		return isAdminActive();
	}

	public boolean isDeviceAdminActive() {
		return isAdminActive();
	}

	public boolean isWSAdminEnabled() {
		return isAdminActive();
	}

	public boolean isPasswordSet() {
		// False while the admin is inactive, so the password check is asked only of an active
		// admin.
		return isAdminActive() && policyManager.isActivePasswordSufficient();
	}

	public LiveData<Boolean> getAdminState() {
		return adminState;
	}

	public LiveData<Boolean> getAdminStateLiveData() {
		return adminState;
	}

	/** Called on the admin's events. */
	public void refreshAdminState() {
		adminState.postValue(isAdminActive());
	}

	public Intent buildAdminIntent(CharSequence explanation) {
		return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
				.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
				.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
	}

	public void requestActivation(Activity activity) {
		if (activity != null && !isAdminActive()) {
			// Nothing happens without an activity or when the admin is already active; the prompt
			// carries an empty explanation.
			activity.startActivity(buildAdminIntent(""));
		}
	}

	public void requestDeviceAdmin(Activity activity) {
		requestActivation(activity);
	}

	public void disableDeviceAdmin() {
		if (isAdminActive()) {
			policyManager.removeActiveAdmin(admin);
		}
		// Posted even when nothing was removed, so observers get the current state either way.
		refreshAdminState();
	}

	/** Factory reset through the admin; needs it active. */
	public void wipeDevice() {
		if (!isAdminActive()) {
			Logger.d(TAG, "Device admin not active, no factory reset");
			return;
		}
		// Flags 0 asks for no extra wipe options.
		policyManager.wipeData(0);
	}
}
