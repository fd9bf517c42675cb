package com.ixsarix.core.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.messaging.DefaultMessagingClient;
import com.zenrivio.messaging.MessagingClient;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.core.HeartBeatTask;
import com.ixsarix.core.SubscriptionCheck;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.managers.LocReminderMgr;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.NotificationReminder;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.taskScheduler.SecurityQuestionTipTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.CorruptSettingsHandler;
import com.ixsarix.utils.PermissionRequester;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Service-based boot handler. Apart from the logging calls, it differs from the job version in
 * holding a wake lock during setup and in starting the tip scheduler as a service.
 */
public class BootService extends BaseWSService {
	private static String logTag = "BootService";
	
	@Override
	protected void handleRequest(Intent intent) {
		final Intent myIntent = intent;
		final DataStorage dataStorage = DataStorage.getInstance(this);
		
		if (Logger.isLoggable(logTag, Log.DEBUG)) {
			Logger.debug(logTag, "Got intent - " + myIntent.getAction());
		}
		// Only BOOT_COMPLETED does work; every other known action is ignored.
		switch (QuaveVexIntents.getIntent(intent.getAction())) {
		case BOOT_COMPLETED:
			operationStart(logTag, "boot completed");
			// Kept for getSimStateOnBoot, because "this" inside the runnable is the runnable
			// itself.
			final BaseWSService service = this;
			BackgroundExecutor.execute(new TraceableRunnable("WS", "boot_service") {
				@Override
				public void run() {
					// Corruption is handled before the SIM state and activation checks read from
					// DataStorage.
					if (dataStorage.isSettingsCorrupted()) {
						Logger.debug(logTag, "Corrupted Settings detected. Resetting WS");
						PermissionRequester.resetPermissionState(
								getApplicationContext());
						CorruptSettingsHandler.handle(getApplicationContext());
						NotificationEntry entry = new NotificationEntry();
						entry.id = getResources().getInteger(R.integer.ws_ntf_corrupt_settings_id);
						entry.priority = getResources().getInteger(R.integer.ws_ntf_corrupt_settings_prior);
						entry.type = 1;
						entry.text = getString(R.string.ws_corrupt_settings);
						entry.content = new NotificationContent(R.drawable.ws_trial_free, getString(R.string.ws_corrupt_settings_title), entry.text);
						// On Android 12 (S) and later, a PendingIntent must declare its
						// mutability. Request code 0 with FLAG_UPDATE_CURRENT updates any matching
						// pending intent.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							entry.intent = PendingIntent.getActivity(getApplicationContext(), 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj(getApplicationContext()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						} else {
							entry.intent = PendingIntent.getActivity(getApplicationContext(), 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
						}
						NotificationCenter.getInstance(getApplicationContext()).post(entry);
					}
					// An OFFLINE SIM state from before boot resets the stored SIM state with both
					// flags false.
					CommonPhoneUtils.SimState prevSimState = CommonPhoneUtils.getCurrentIMSIStateOnBoot(
							service, false, false);
					if (prevSimState == CommonPhoneUtils.SimState.OFFLINE) {
						dataStorage.updateSimState(false, false);
					}
					if (dataStorage.isActivated()) {
						try {
							Logger.debug(logTag, "Device is activated....");
							operationStart(logTag, "boot heartbeat after sim state change");
							// Keeps the device awake through setup and the heartbeat. It is
							// released in the finally block, so an exception cannot leave it held.
							acquireWakeLock(BootService.this.getApplicationContext());
							setUpOnBoot(BootService.this.getApplicationContext());
							// elapsedRealtime counts from boot, so the stored heartbeat time is
							// reset to the new clock base.
							dataStorage.setLastHeartbeat(SystemClock.elapsedRealtime());
							HeartBeatTask.send(BootService.this.getApplicationContext());
							DeviceAdminManager manager = DeviceAdminManager.getInstance(BootService.this.getApplicationContext());
							if (manager.isAdminActive()) {
								CommonPhoneUtils.registerScreenReceiver(BootService.this.getApplicationContext(), true);
							}
						} finally {
							releaseWakeLock();
							operationEnded(logTag, "boot heartbeat after sim state change");
						}
					} else {
						Logger.debug(logTag, "Device is not activated....");
						NotificationReminder.showActivationReminder(dataStorage);
					}
					// Registered whether or not the device is activated.
					CommonPhoneUtils.registerBatteryReceiver(BootService.this.getApplicationContext());
					EventBasedNotification.registerContactObserver(BootService.this.getApplicationContext());
					operationEnded(logTag, "End Boot Service.");
				}
			});
			break;
		default:
			break;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Started service only; binding is not supported.
		return null;
	}

	/**
	 * Sets up the scheduled tasks and state of an activated device after boot.
	 * @param aContext the context to work with
	 */
	public static void setUpOnBoot(Context aContext) {
		final DataStorage dataStorage = DataStorage.getInstance(aContext);
		ConfigManager configManager = ConfigManager.getInstance(aContext);
		// Public entry point, so every caller gets the activation guard.
		if(dataStorage.isActivated()) {
			Logger.debug(logTag, "Set up on boot");
			dataStorage.resetSetupState();
			SubscriptionCheck.check(aContext, true);

			AutoBackupTask.schedule(aContext);
			// delete leftover temp files and apk files
			String[] files = aContext.fileList();
			for (String fileName : files) {
				// Names are lowercased first. "TEMP.dat" and "x.APK.part" both match, because
				// ".apk" only has to appear somewhere in the name.
				if (fileName.toLowerCase().startsWith("temp") || fileName.toLowerCase().contains(".apk")) {
					aContext.deleteFile(fileName);
				}
			}
			CommandExecutor.execute(aContext);

			// push message on boot
			MessagingClient messagingClient = new DefaultMessagingClient(aContext);
			// Registers again only when the client is registered but holds no token. A failure is
			// logged, and setup continues.
			if (messagingClient.isRegistered() && messagingClient.getToken() == null) {
				try {
					messagingClient.register();
				} catch (Exception e) {
					Logger.warn(logTag, "Push-messaging register", e);
				}
			}
			if (configManager.isFree() && dataStorage.isActivated()) {
				LicenseManager licManager = new LicenseManager(aContext);
				licManager.refresh();
			}
			String number = configManager.getStringConfig(ConfigManager.Configuration.LOCATION_NOTIFICATION);
			if (Logger.isLoggable(logTag, Log.DEBUG)) {
				Logger.debug(logTag, "location reminder :" + number);
			}
			// Blank or null config values skip the reminder.
			if ((number != null) && !number.trim().equals("")) {
				LocReminderMgr.scheduleReminder(aContext);
			}

			boolean isLocOn = dataStorage.isLocationTrackingOn() && WSFeatureConfig.ETrack_Location.isEnabled(aContext);
			if (isLocOn)
				PermissionRequester.requestLocationPermission(aContext);

			// Starts the tip scheduler only when the feature is on, no question is set, and
			// SecurityQuestionTipTask agrees.
			if (configManager.getBoolConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)) {
				if (TextUtils.isEmpty(dataStorage.getSecurityQuestion()) &&
						SecurityQuestionTipTask.shouldShow(aContext)) {
					Intent shedulerIntent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.getIntentObj(aContext);
					// setPackage keeps the intent resolving within this app, and the extra tells
					// the scheduler it was launched on boot.
					shedulerIntent.putExtra("sq.user.tip.scheduler.launch",  "on.boot.completed")
							.setPackage(aContext.getPackageName());
					aContext.startService(shedulerIntent);
				}
			}
		}
	}
}
