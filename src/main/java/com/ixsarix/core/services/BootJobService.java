package com.ixsarix.core.services;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.commandService.BaseWSJobService;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.messaging.DefaultMessagingClient;
import com.zenrivio.messaging.MessagingClient;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.utils.JobUtils;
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
import com.ixsarix.utils.QuaveVexJob;

/**
 * Job-based boot handler. The boot work runs on BackgroundExecutor, so handleRequest returns
 * before that work finishes.
 */
public class BootJobService extends BaseWSJobService {
	@Override
	protected boolean handleRequest(JobParameters jobParameters) {
		Logger.debug("test1","Starting bootJobservice command");
		final JobParameters jobParams = jobParameters;
		final DataStorage dataStorage = DataStorage.getInstance(this);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Got intent - " + jobParams.getJobId());
		}
		// Only the BOOT_COMPLETED job id does work. Any other id falls through, and the method
		// still returns true.
		switch (QuaveVexJob.getJobById(jobParams.getJobId())) {
		case BOOT_COMPLETED:
			operationStart(TAG, "boot completed");
			// Kept so the runnable can pass this job service to getSimStateOnBoot. Inside the
			// anonymous class, plain "this" is the runnable.
			final BaseWSJobService service = this;
			BackgroundExecutor.execute(new TraceableRunnable("WS", "boot_service") {
				@Override
				public void run() {
					// Corrupt settings are handled first, before the SIM state and activation
					// checks below read from DataStorage.
					if (dataStorage.isSettingsCorrupted()) {
						Logger.debug(TAG, "Corrupted Settings detected. Resetting WS");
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
						// mutability, so FLAG_IMMUTABLE is added there. With request code 0 and
						// FLAG_UPDATE_CURRENT, an existing matching intent is updated rather than
						// a new one created.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							entry.intent = PendingIntent.getActivity(getApplicationContext(), 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj(getApplicationContext()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						} else {
							entry.intent = PendingIntent.getActivity(getApplicationContext(), 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
						}
						NotificationCenter.getInstance(getApplicationContext()).post(entry);
					}
					// If the SIM state recorded before boot was OFFLINE, the stored SIM state is
					// reset with both flags false.
					CommonPhoneUtils.SimState prevSimState = CommonPhoneUtils.getCurrentIMSIStateOnBoot(
							service, false, false);
					if (prevSimState == CommonPhoneUtils.SimState.OFFLINE) {
						dataStorage.updateSimState(false, false);
					}
					if (dataStorage.isActivated()) {
						try {
							Logger.debug(TAG, "Device is activated....");
							operationStart(TAG, "boot heartbeat after sim state change");
							setUpOnBoot(BootJobService.this.getApplicationContext());
							// elapsedRealtime restarts from zero at boot, so the last-heartbeat
							// time is reset to the new clock base before the heartbeat is sent.
							dataStorage.setLastHeartbeat(SystemClock.elapsedRealtime());
							HeartBeatTask.send(BootJobService.this.getApplicationContext());
							DeviceAdminManager manager = DeviceAdminManager.getInstance(BootJobService.this.getApplicationContext());
							if (manager.isAdminActive()) {
								CommonPhoneUtils.registerScreenReceiver(BootJobService.this.getApplicationContext(), true);
							}
						} finally {
							// Ends the heartbeat operation even when setup or the heartbeat
							// throws.
							operationEnded(TAG, "boot heartbeat after sim state change", jobParameters);
						}
					} else {
						Logger.debug(TAG, "Device is not activated....");
						NotificationReminder.showActivationReminder(dataStorage);
					}
					// These registrations happen whether or not the device is activated.
					CommonPhoneUtils.registerBatteryReceiver(BootJobService.this.getApplicationContext());
					EventBasedNotification.registerContactObserver(BootJobService.this.getApplicationContext());
					operationEnded(TAG, "End Boot Service.", jobParameters);
				}
			});
			break;
		default:
			break;
		}
		// True tells the system the job is still running; the runnable reports the end through
		// operationEnded with these parameters.
		return true;
	}


	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// Returning false means the job is not rescheduled if the system stops it early.
		return false;
	}

	/**
	 * Sets up the scheduled tasks and state of an activated device after boot.
	 * @param aContext the context to work with
	 */
	public static void setUpOnBoot(Context aContext) {
		final DataStorage dataStorage = DataStorage.getInstance(aContext);
		ConfigManager configManager = ConfigManager.getInstance(aContext);
		// Public entry point, so the activation guard applies to every caller, not only the boot
		// path.
		if(dataStorage.isActivated()) {
			Logger.debug(TAG, "Set up on boot");
			dataStorage.resetSetupState();
			SubscriptionCheck.check(aContext, true);

			AutoBackupTask.schedule(aContext);
			// delete leftover temp files and apk files
			String[] files = aContext.fileList();
			// Names are lowercased before matching. "Temp1" and "TEMP.dat" are deleted, and so is
			// "x.APK.part", because contains() is used rather than endsWith().
			for (String fileName : files) {
				if (fileName.toLowerCase().startsWith("temp") || fileName.toLowerCase().contains(".apk")) {
					aContext.deleteFile(fileName);
				}
			}

			Logger.debug("test1", "Calling command wrappper location command");
			CommandExecutor.execute(aContext);

			// push message on boot
			MessagingClient messagingClient = new DefaultMessagingClient(aContext);
			// Registers again only when the client counts as registered but has no token. A
			// failure is logged, and setup carries on.
			if (messagingClient.isRegistered() && messagingClient.getToken() == null) {
				try {
					messagingClient.register();
				} catch (Exception e) {
					Logger.warn(TAG, "Push-messaging register", e);
				}
			}
			if (configManager.isFree() && dataStorage.isActivated()) {
				LicenseManager licManager = new LicenseManager(aContext);
				licManager.refresh();
			}
			String number = configManager.getStringConfig(ConfigManager.Configuration.LOCATION_NOTIFICATION);
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "location reminder :" + number);
			}
			// The reminder is scheduled only for a non-null, non-blank value; "  " counts as
			// unset.
			if ((number != null) && !number.trim().equals("")) {
				LocReminderMgr.scheduleReminder(aContext);
			}

			boolean isLocOn = dataStorage.isLocationTrackingOn() && WSFeatureConfig.ETrack_Location.isEnabled(aContext);
			if (isLocOn)
				PermissionRequester.requestLocationPermission(aContext);

			// The tip is scheduled only when the feature is enabled, no security question is set,
			// and SecurityQuestionTipTask agrees.
			if (configManager.getBoolConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)) {
				if (TextUtils.isEmpty(dataStorage.getSecurityQuestion()) &&
						SecurityQuestionTipTask.shouldShow(aContext)) {
					PersistableBundle extras = new PersistableBundle();
					extras.putString("sq.user.tip.scheduler.launch", "on.boot.completed");
					// Schedules SchedulerJobService under the tip scheduler job id with a 1L delay
					// argument.
					JobUtils.scheduleJob(aContext, SchedulerJobService.class,
							QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId(), 1L);
				}
			}
		}
	}
}
