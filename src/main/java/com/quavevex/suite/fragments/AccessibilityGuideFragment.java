/*
 * A fragment that waits for two signals to lead toward the device discovery consent step. The
 * first is a change to the "monetization_acc_status" key in the "datam.cfg" storage while the
 * acceptance trigger reads "trigger_mainscreen". In that case the content observer's check runs
 * directly: if the app process is in the foreground and data monetization consent is not accepted,
 * launchDeviceDiscoveryConsent is called. The second is the first DEVICE_DISCOVERY event on the
 * shared EventBus, which calls the same method and then removes its observer. Activity results are
 * routed by request code to the same method or to a delayed phone permission request. Both
 * listeners are registered in onCreate and removed in onDestroy.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.datareport.DataMonetizationConsent;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.monitor.AccessibilityChecker;
import com.zenrivio.utils.PermissionManager;
import com.ixsarix.mmsevent.Event;
import com.ixsarix.mmsevent.EventBus;

public class AccessibilityGuideFragment extends BaseFragment implements SettingsStorage.OnStorageChangeListener {

	private Context appContext = null;
	private String  launchAction = null;
	private PermissionManager     permissionManager;

	private int pendingRequest = 0;

	/**
	 * The handler only matters when the resolver dispatches a change; when onStorageChanged calls
	 * onChange directly, it runs on the caller's thread.
	 */
	private ContentObserver accessibilityObserver = new ContentObserver(BackgroundWorker.getSharedHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.d("AccessibilityGuideFragment", "Receive onChange.");
            FragmentActivity activity = getActivity();
            if (activity == null) {
				Logger.e("AccessibilityGuideFragment", "activity not attached, fail");
                return;
            }

            // Errors from the foreground check or the consent launch are logged and not passed on
            // to the storage listener's caller.
            try {
                if (isAppInForeground(activity)) {
                    if (!DataMonetizationConsent.isAccepted(appContext)) {
                        checkAndLaunchConsent();
                    }
                }
            } catch (Exception e) {
                Logger.e("AccessibilityGuideFragment", "launch accessibility failed", e);
            }
        }
    };

	/**
	 * Events other than DEVICE_DISCOVERY are ignored and leave the observer attached; the first
	 * matching event detaches it.
	 */
	private final Observer<Event> deviceDiscoveryObserver = new Observer<Event>() {
		@Override
		public void onChanged(Event event) {
			if (Event.DEVICE_DISCOVERY == event) {
				launchDeviceDiscoveryConsent();
				EventBus.getInstance().getEvents()
						.removeObserver(this);
			}
		}
	};

	private void checkAndLaunchConsent() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Logger.e("AccessibilityGuideFragment", "activity not attached, fail");
			return;
		}

		launchDeviceDiscoveryConsent();
	}

	/**
	 * When detached, it posts MLS_BANNER instead; when attached, it only writes a debug log.
	 */
	private void launchDeviceDiscoveryConsent() {
			FragmentActivity activity = getActivity();
			if (activity == null) {
				Logger.e("AccessibilityGuideFragment", "activity not attached, fail");
				EventBus.getInstance().getEvents()
						.postEvent(Event.MLS_BANNER);
				return;
			}
			if (Logger.isLoggable("AccessibilityGuideFragment", Log.DEBUG)) {
				Logger.d("AccessibilityGuideFragment", "in launchDeviceDiscoveryConsent");
			}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 5000 continues only when accessibility is enabled. 5001 asks for phone permission if it
		// is not yet granted. 5002 posts MLS_BANNER. 5005, the code requestPhonePermission uses,
		// continues whatever the result. Other codes are ignored.
		switch (requestCode) {
			case 5000:
				if (getActivity() != null && AccessibilityChecker.isEnabled(getActivity())) {
					launchDeviceDiscoveryConsent();
				} else {
					getActivity();
				}
				break;
			case 5001:
				// permissionManager is created in onCreate, so it is set before any result
				// arrives.
				if (!permissionManager.isPhonePermissionGranted()) {
					requestPhonePermission();
				} else {
					launchDeviceDiscoveryConsent();
				}
				break;
			case 5002:
				EventBus.getInstance().getEvents()
						.postEvent(Event.MLS_BANNER);
				break;
			case 5005:
				launchDeviceDiscoveryConsent();
				break;
		}
	}

	private void requestPhonePermission() {
		// A new PermissionManager on the application context makes this check. When permission
		// cannot be requested, the flow goes straight on to the consent step.
		if (new PermissionManager(appContext).canRequestPhonePermission()) {
            // The request starts after 500 ms, and its result returns as 5005.
            TaskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent consentIntent = IntentFactory.create(appContext, "mcafee.intent.action.phone_permission_request");
                    consentIntent.putExtra("launched_frm", "Home Screen");
                    // Launch failures, such as no activity handling the action, are only logged at
                    // error level.
                    try {
                        startActivityForResult(consentIntent, 5005);
                    } catch (Exception e) {
						if (Logger.isLoggable("AccessibilityGuideFragment", Log.ERROR)) {
							Logger.e("AccessibilityGuideFragment", e.getMessage(), e);
						}
                    }
                }
            }, 500);
		} else {
			launchDeviceDiscoveryConsent();
		}
	}

	/**
	 * Looks at the first running process whose name equals the package name and returns true only
	 * if its importance is FOREGROUND; a null context gives false.
	 */
	private static boolean isAppInForeground(Context context) {
		if (context == null) {
			return false;
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isInForeground = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isInForeground = true;
				}
				break;
			}
		}

		return isInForeground;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		// The application context is kept because the observer and storage callbacks use it, and
		// onDestroy needs it to unregister.
		appContext = activity.getApplicationContext();
		// If reading the action throws, the error is logged and launchAction stays null.
		try {
			launchAction = activity.getIntent().getAction();
		} catch (Exception e) {
			Logger.w("AccessibilityGuideFragment", "get action exception:", e);
		}
		permissionManager = new PermissionManager(activity);

		EventBus.getInstance().getEvents().addObserver(deviceDiscoveryObserver);

		((SettingsStorage) new ConfigStorage(appContext).getStorage("datam.cfg")).registerOnStorageChangeListener(this);
	}

	@Override
	public void onResume() {
		if (Logger.isLoggable("AccessibilityGuideFragment", Log.DEBUG)) {
			Logger.d("AccessibilityGuideFragment", "in call to onresume");
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().getEvents().removeObserver(deviceDiscoveryObserver);
		((SettingsStorage) new ConfigStorage(appContext).getStorage("datam.cfg")).unregisterOnStorageChangeListener(this);
	}

	@Override
	public void onStorageChanged(SettingsStorage iVar, String str) {
		// str is the changed key, and only the acceptance status key is acted on.
		if ("monetization_acc_status".equals(str)) {
			// An unset trigger reads as "", which never matches, so nothing runs.
			String readString = DataMonetizationSettings.readString(appContext, "acceptance_trigger", "");
			if ("trigger_mainscreen".equals(readString)) {
				accessibilityObserver.onChange(false);
			}
		}
	}
}
