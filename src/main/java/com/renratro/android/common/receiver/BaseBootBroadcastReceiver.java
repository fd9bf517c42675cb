package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.activity.base.StartupActivity;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.features.FeatureConfig;
import com.renratro.android.common.features.Trigger;
import com.renratro.android.common.rest.RestRequestQueue;
import com.renratro.android.common.service.PhoneNumberChangeService;
import com.renratro.android.common.service.beans.CheckinService;
import com.renratro.android.common.service.beans.EraseCommand;
import com.renratro.android.common.service.beans.LocationService;
import com.renratro.android.common.service.beans.NotificationService;
import com.renratro.android.common.service.beans.ProactiveNotificationService;
import com.renratro.android.common.service.beans.SafeBrowsingService;
import com.renratro.android.common.service.beans.StorageService;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.common.util.SessionUtil;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Runs boot-time setup. The five numbered hooks let subclasses add work at fixed points in
 * onReceive.
 */
public abstract class BaseBootBroadcastReceiver extends BroadcastReceiver {

    protected static final Logger log = LoggerFactory.getLogger(BaseBootBroadcastReceiver.class);
    protected AppSettings settings;

	/**
	 * Runs only when a ProactiveNotificationService is registered. Keys missing from configuration
	 * are passed on as null values tagged with Trigger.BOOT.
	 */
	protected void loadFeatureConfiguration(Context context) {
		if (ServiceLocator.getInstance().find(ProactiveNotificationService.class, null) != null) {
			FeatureConfig featureConfig = ServiceFactory.getInstance().get(FeatureConfig.class);

			String questionText = ConfigurationManager.getInstance().get("QuickQuestion", String.class, null);
			String reportsEnabled = ConfigurationManager.getInstance().get("EnablePssReportsAndroid",  String.class, null);
			String reportsInterval = ConfigurationManager.getInstance().get("SendPersistedReportsInterval", String.class, null);

			String batteryReportingInterval = ConfigurationManager.getInstance().get("CollectBatteryStatusItemInterval", String.class, null);
			String networkReportingInterval = ConfigurationManager.getInstance().get("CollectNetworkUsageInterval", String.class, null);
			String accelerometerCollectionInterval = ConfigurationManager.getInstance().get("Mobile_Report_IsEnabled_accelerometer", String.class, null);

			featureConfig.setConfig("QuickQuestion", questionText, Trigger.BOOT);
			featureConfig.setConfig("EnablePssReportsAndroid", reportsEnabled, Trigger.BOOT);
			featureConfig.setConfig("SendPersistedReportsInterval", reportsInterval, Trigger.BOOT);
			featureConfig.setConfig("CollectBatteryStatusItemInterval", batteryReportingInterval, Trigger.BOOT);
			featureConfig.setConfig("CollectNetworkUsageInterval", networkReportingInterval, Trigger.BOOT);
			featureConfig.setConfig("Mobile_Report_IsEnabled_accelerometer", accelerometerCollectionInterval, Trigger.BOOT);
		}
	}

    /**
     * The next fire time is now plus the report interval and is saved before scheduling. For
     * example, an interval of 3600000 ms fires an hour from now, then every hour.
     */
    protected void scheduleWakeupAlarm(Context context) {
        Class<?> alarmReceiverClass = ServiceLocator.getInstance().get(BaseAlarmReceiver.class);
        Intent intent = new Intent(Actions.ACTION_DEVICE_TIMER, null, context, alarmReceiverClass);
        LocateSettings locateSettings = LocateSettings.getInstance(context);
        long interval = locateSettings.getReportInterval();
        long nextTime = System.currentTimeMillis() + interval;
        locateSettings.setNextReportTime(nextTime);
        AlarmScheduler.schedule(context, intent, nextTime, interval, true);
    }

    protected void launchStartupActivity(Context context) {
        Class<?> startupActivityClass = ServiceLocator.getInstance().get(StartupActivity.class);
        Intent activityIntent = new Intent(context, startupActivityClass);
        // A receiver context has no task, so NEW_TASK is needed. SINGLE_TOP and REORDER_TO_FRONT
        // reuse an existing startup screen instead of stacking another.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        context.startActivity(activityIntent);
    }

    protected void startNotificationService(Context context) {
        Class<?> serviceClass = ServiceLocator.getInstance().get(NotificationService.class);
        Intent intent = new Intent(context, serviceClass);
        context.startService(intent);
    }

    protected void startSafeBrowsingService(Context context) {
        // Defaults to true when the key is absent.
        Boolean showSafeBrowsing = ConfigurationManager.getInstance().get("ShowSafeBrowsing", Boolean.class, true);

        if (showSafeBrowsing) {
            Class<?> serviceClass = ServiceLocator.getInstance().get(SafeBrowsingService.class);
            Intent intent = new Intent(context, serviceClass);
            context.startService(intent);
        }
    }

	protected void startStorageService(Context context) {
		Class<?> serviceClass = ServiceLocator.getInstance().find(StorageService.class, null);

		if (null != serviceClass) {
			PermissionHandler ph = PermissionHandler.getInstance(context);
			// Without storage permission the service is silently not started.
			if (!ph.hasPermission(PermissionHandler.PermissionList.PERMISSION_STORAGE)) {
				return;
			}

			Intent intent = new Intent(context.getApplicationContext(), serviceClass);
			context.startService(intent);
		}
	}

    /**
     * The intent action is not checked, so every delivered broadcast runs the full sequence.
     * settings is assigned first because updateTimeFromSettings reads the field.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
		settings = AppSettings.get(context);

		log.debug("BaseBootBroadcastReceiver");

		// Runs whatever the registration or setup state.
		SessionUtil.scheduleAlarm(context);

		// Lock and erase handling needs only registration, not completed setup.
		if (settings.isRegistered()) {
			handleLockAndErase(context, settings);
		}

		if (settings.isSetupComplete()) {
			updateTimeFromSettings(context);

			// Polling is scheduled whenever this is enabled, but started now only if the REST
			// client is both ready and active.
			if (ConfigurationManager.getInstance().get("doPollActionQueueOnProvisionedAccount", Boolean.class, true)) {
				ActionCounter.schedulePolling(context);

				RestClient.Status cs = RestClient.Status.getInstance();
				if (cs.isRegistered() && cs.isConnected()) {
					ActionCounter.pollActionQueue(context);
				}
			}

			AutoSyncFrequency autoSyncFrequency = AppSettings2.getInstance(context).getAutoSyncFrequency();

			// Both NEVER and null skip the first hook.
			if (autoSyncFrequency != AutoSyncFrequency.NEVER) {
				if (autoSyncFrequency != null) {
					onFirstBootAction(context);
				}
			}

			if (LocateSettings.getInstance(context).isLocationCheckEnabled()) {
				scheduleWakeupAlarm(context);
			}

			loadFeatureConfiguration(context);

			// The counter is bumped before the service starts.
			if (ActionCounter.hasPhoneNumberChanged(context, settings.getPhoneNumber(), settings.getDeviceState())) {
				Intent intentPhoneNumbers = new Intent(context, PhoneNumberChangeService.class);
				ActionCounter.increment(context, Actions.COUNTER_PHONE_NUMBER, 1);
				context.startService(intentPhoneNumbers);
			}

			FeatureChecker featureChecker = new FeatureChecker(context);

			if (featureChecker != null) {
				if (featureChecker.isAccountEnabled()) {
					if (shouldRunAccountServices(context)) {
						startCheckinService(context);
					}

					onFifthBootAction(context);
				}

				if (featureChecker.isLocationEnabled()) {
					if (!ConfigurationManager.getInstance().get("DisableGlobalLocationSyncServices", Boolean.class, false)) {
						startLocationService(context);
					}

					AppCatalogPrefs appCatalogPrefs = AppCatalogPrefs.getInstance(context);

					// The third hook always runs when location is enabled, while the second and
					// fourth depend on catalog settings. A null sync frequency still counts as not
					// NEVER.
					onThirdBootAction(context);

					if (appCatalogPrefs.getSyncFrequency() != AutoSyncFrequency.NEVER) {
						onSecondBootAction(context);
					}

					if (appCatalogPrefs.getPendingSyncDate() != null) {
						onFourthBootAction(context);
					}

					if (settings.shouldShowStartup()) {
						launchStartupActivity(context);
					}

					if (appCatalogPrefs.isServiceEnabled()) {
						startNotificationService(context);
					}

					if (appCatalogPrefs.isSafeBrowsingEnabled()) {
						startSafeBrowsingService(context);
					}
				}

				if (featureChecker.isStorageEnabled()) {
					// Storage is gated by the same DisableGlobalLocationSyncServices key as the
					// location service.
					if (!ConfigurationManager.getInstance().get("DisableGlobalLocationSyncServices", Boolean.class, false)) {
						startStorageService(context);
					}
				}

			}

			if (RestRequestQueue.Holder.getInstance().hasPendingRequests()) {
				sendPendingRestRequests(context);
			}

			if (ConfigurationManager.getInstance().get("EnableProactiveNotifications", Boolean.class, false)) {
				startProactiveNotifications(context);
			}
		}
    }

	/**
	 * Returns true only when new lock flags were stored. A pending wipe command schedules
	 * ACTION_WIPE 5000 ms later in every case.
	 */
	public static boolean handleLockAndErase(Context context, AppSettings settings) {
		log.debug("handleLockAndEraseIfEnabled");
		boolean result = false;

		int permissionFlags = DeviceUtil.getPendingLockFlags(context);
		String wipeCommand = DeviceUtil.getWipeCommand(context);

		if (wipeCommand != null) {
			if (!DeviceUtil.isWipeAllowed(context) && wipeCommand.contains("wipefactoryonly")) {
				// -1 marks the lock step as skipped; the wipe scheduled below still goes ahead.
				permissionFlags = -1;
			}
			log.debug("Adding erase command");
			SessionUtil.scheduleAlarm(context, Actions.ACTION_WIPE, 5000L);
		}

		if (permissionFlags != -1) {
			boolean isActionInProgress = ActionCounter.isActionInProgress(settings.getDeviceState());
			// 0x1000 is 4096, so this tests bit 12 alone. For example, flags 0x1004 count as lost
			// mode.
			boolean isLostModeActive = (settings.getDeviceState() & 0x1000) == 4096;

			// Existing flags are left untouched while lost mode is active or another action is in
			// progress.
			if (!(isLostModeActive || isActionInProgress)) {
				result = true;
				settings.setDeviceState(permissionFlags);
				Class<?> commandClass = ServiceLocator.getInstance().find(EraseCommand.class, null);
				if (commandClass != null) {
					ActionCounter.queueCommand(context, commandClass.getName());
				}
			}
		}

		return result;
	}

    public static void scheduleRegistrationAlarm(Context context) {
        AppSettings settings = AppSettings.get(context);

        if (settings.isRegistered()) {
            String token = DeviceUtil.getPendingCommand(context);

            // The network check is scheduled 5000 ms ahead only when a pending command exists.
            if (token != null) {
                SessionUtil.scheduleAlarm(context, Actions.ACTION_NETWORK_CHECK, 5000L);
            }
        }
    }

	protected void startLocationService(Context context) {
		Class<?> serviceClass = ServiceLocator.getInstance().get(LocationService.class);
		Intent intent = new Intent(context, serviceClass);
		context.startService(intent);
	}

	protected void startCheckinService(Context context) {
		Class<?> checkinClass = ServiceLocator.getInstance().get(CheckinService.class);
		Intent intent = new Intent(Actions.ACTION_PROACTIVE, null, context, checkinClass);
		context.startService(intent);
	}

	private boolean shouldRunAccountServices(Context context) {
		AppSettings appSettings = AppSettings.get(context);
		AppCatalogPrefs appCatalogPrefs = AppCatalogPrefs.getInstance(context);

		// Account services run only while no account is linked.
		return appSettings.isSetupComplete() && !appCatalogPrefs.isAccountLinked();
	}

	/**
	 * Sends the start intent and then the stop intent to the same service. Sends nothing when no
	 * service is registered.
	 */
	private void startProactiveNotifications(Context context) {
		Class<?> proactiveNotificationServiceClass = ServiceLocator.getInstance().find(ProactiveNotificationService.class, null);
		if(proactiveNotificationServiceClass != null) {
			Intent intent = new Intent(Actions.ACTION_PROACTIVE_START);
			intent.setClass(context, proactiveNotificationServiceClass);
			context.startService(intent);
		}

		if(proactiveNotificationServiceClass != null) {
			Intent intent = new Intent(Actions.ACTION_PROACTIVE_STOP);
			intent.setClass(context, proactiveNotificationServiceClass);
			context.startService(intent);
		}
	}

	private void sendPendingRestRequests(Context context) {
		long lastRequestTime = AppSettings.get(context).getLastRequestTime();

		// -1 means no request has been recorded, while 0 and later times go through. Nothing is
		// queued without an auth token.
		if (lastRequestTime > -1) {
			String authToken = AppUpdateChecker.getAuthToken(context);
			if (authToken != null) {
				RestRequestQueue requestQueue = RestRequestQueue.get(context);
				requestQueue.enqueue(authToken, -1, lastRequestTime);
			}
		}
	}

	private void updateTimeFromSettings(Context context) {
		if (settings.hasLastSync()) {
			long lastSyncTime = settings.getLastSyncTime();
			// A negative stored sync time is replaced by the current time.
			CommonUtils.setLastTime(context, lastSyncTime < 0 ? System.currentTimeMillis() : lastSyncTime);
		}
	}

	protected abstract void onFirstBootAction(Context context);

	protected abstract void onSecondBootAction(Context context);

	protected abstract void onThirdBootAction(Context context);

	protected abstract void onFourthBootAction(Context context);

	protected abstract void onFifthBootAction(Context context);

}
