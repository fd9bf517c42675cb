package com.renratro.android.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.common.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.common.service.beans.ServerActionBean;
import com.renratro.android.lock.R;
import com.renratro.android.lock.activity.LockScreenActivity;
import com.renratro.android.lock.alarm.LockAlarmHelper;
import com.renratro.android.lock.control.LockActivator;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ServiceUtil;

/**
 * Branches are checked in a fixed order: secure lock first, then lock, then secured without
 * secure-lock support. With no flag set, the receiver disables itself.
 */
public class BootLockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppSettings settings = AppSettings.getInstance(context);
		boolean actionLocked = ActionCounter.isLocked(settings.getDeviceState());
		boolean actionSecured = ActionCounter.isSecured(settings.getDeviceState());

		// NEW_OUTGOING_CALL is an ordered broadcast. Setting the result data to null cancels the
		// call, so while locked or secured only the allowed number goes through.
		if (intent != null && Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// only the allowed number may be dialed
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (actionLocked || actionSecured) {
				if (!number.equals(settings.getAllowedPhoneNumber())) {
					// we do not allow any other phones to be dialed to
					setResultData(null);
				}
			}
		}

		DeviceInfo deviceInfo = DeviceInfo.get(context);
		boolean askOnBoot = deviceInfo.isAskOnBoot();
		boolean loadSyncService = deviceInfo.shouldLoadSyncService();

		// Secure handling requires API level 8 or later and secure-lock support in the settings.
		if (actionSecured && Build.VERSION.SDK_INT >= 8 && settings.isSecureLockAvailable()){
			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				// Without ask-on-boot, the unlock is completed on user present. The final argument
				// is true only when the account name is non-empty.
				if (!askOnBoot) {
					Class deviceManagerReceiverClass = ServiceLocator.getInstance().getImplClass(
							DeviceManagerSettingsReceiver.class);
					Class propertyExchangeSyncServiceClass = ServiceLocator.getInstance().findImplClass(
							BasePropertyExchangeSyncService.class, null);
					LockActivator.finishUnlock(context, deviceManagerReceiverClass,
							propertyExchangeSyncServiceClass, settings,
							context.getString(R.string.recent_event_unlocked),
							deviceInfo.getAccountName().isEmpty() ? false : true);

					// Once the receiver is disabled, it gets no further broadcasts until its
					// component is enabled again.
					ActionCounter.disableComponent(context, getClass().getName());

					onUserPresent(context);
				} else {
					LockActivator.stopLock(context);
				}
			}

		} else if (actionLocked) {
			boolean homeApp = deviceInfo.isHomeApp(context);
			if (homeApp) {
				ActionCounter.enableComponent(context, ServiceLocator.getInstance().getImplClass(LockScreenActivity.class).getName());
			}

			Class impl = ServiceLocator.getInstance().findImplClass(ServerActionBean.class, null);
			if (impl != null) {
				// Without the sync service, only the helper service is started. With it, the lock
				// screen comes up if the service is not running. The lock is started directly only
				// when the alarm could not be scheduled and the service was not running.
				if (!loadSyncService) {
					Intent deviceHelper = new Intent(context, impl);
					context.startService(deviceHelper);
				} else {
					boolean alive = ServiceUtil.isServiceRunning(context, impl);
					if (!alive) {
						startLockActivity(context);
					}

					Class receiver = ServiceLocator.getInstance().getImplClass(BaseAlarmReceiver.class);
					boolean setAlarm = LockAlarmHelper.scheduleAlarm(context, deviceInfo
							.getAlarmInterval(), receiver);
					if (!setAlarm) {
						if (!alive) {
							LockActivator.startLock(context);
						}
					}
				}
			}

		} else if (actionSecured) {
			Class deviceManagerReceiverClass = ServiceLocator.getInstance().getImplClass(
					DeviceManagerSettingsReceiver.class);
			LockActivator.enableReceiver(context, deviceManagerReceiverClass);
		} else {
			ActionCounter.disableComponent(context, getClass().getName());
		}
	}

	private void startLockActivity(Context context) {
			
		// Bring up the lock activity
		Class lockScreen = ServiceLocator.getInstance().getImplClass(LockScreenActivity.class);
		Intent lockIntent = null;

		boolean isHomeApp = DeviceInfo.get(context).isHomeApp(context);
		// Home-app installs launch the home intent so the lock screen acts as the launcher.
		// NEW_TASK is required when starting an activity from a receiver context.
		if (isHomeApp) {
			lockIntent = new Intent(Intent.ACTION_MAIN);
			lockIntent.addCategory(Intent.CATEGORY_HOME);
			lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			lockIntent = new Intent(context, lockScreen);
			lockIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(lockIntent);
	}

	/**
	 * Empty hook for subclasses. It runs after the secure unlock finishes on user present.
	 */
	protected void onUserPresent(Context context) {
	}
}
