package com.ixsarix.core.services;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.commandService.BaseWSWorker;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.messaging.DefaultMessagingClient;
import com.zenrivio.messaging.MessagingClient;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.utils.JobScheduler2;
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
 * WorkManager-based boot handler. The job id comes from the input data, and the boot work runs on
 * BackgroundExecutor.
 */
public class BootWorker extends BaseWSWorker {

	public BootWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
	}

	@Override
	public ListenableWorker.Result doWork() {
		Logger.debug("test1","Starting bootWorker command");
		Data inputData = getInputData();
		// A missing JOB_ID gives -1.
		int jobId = inputData.getInt("JOB_ID", -1);
		if (Logger.isLoggable("BaseWSWorker", Log.DEBUG)) {
			Logger.debug("BaseWSWorker", "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name() + jobId);
		}
		// Captured so the runnable can read resources and SIM state through the application
		// context.
		Context appContext = getApplicationContext();
		final DataStorage dataStorage = DataStorage.getInstance(getApplicationContext());

		if (Logger.isLoggable("BaseWSWorker", Log.DEBUG)) {
			Logger.debug("BaseWSWorker", "Got intent - " + jobId);
		}
		// The try only covers the switch and the queuing of the runnable. Exceptions thrown inside
		// the runnable happen on another thread and never reach the catch below.
		try{
			switch (QuaveVexJob.getJobById(jobId)) {
				case BOOT_COMPLETED:
					operationStart("BaseWSWorker", "boot completed");
					BackgroundExecutor.execute(new TraceableRunnable("WS", "boot_service") {
						@Override
						public void run() {
							// Corrupt settings are handled first, before the SIM state and
							// activation checks read from DataStorage.
							if (dataStorage.isSettingsCorrupted()) {
								Logger.debug("BaseWSWorker", "Corrupted Settings detected. Resetting WS");
								PermissionRequester.resetPermissionState(
										getApplicationContext());
								CorruptSettingsHandler.handle(getApplicationContext());
								NotificationEntry entry = new NotificationEntry();
								entry.id = appContext.getResources().getInteger(R.integer.ws_ntf_corrupt_settings_id);
								entry.priority = appContext.getResources().getInteger(R.integer.ws_ntf_corrupt_settings_prior);
								entry.type = 1;
								entry.text = appContext.getString(R.string.ws_corrupt_settings);
								entry.content = new NotificationContent(R.drawable.ws_trial_free, appContext.getString(R.string.ws_corrupt_settings_title), entry.text);
								// On Android 12 (S) and later, a PendingIntent must declare its
								// mutability. Request code 0 with FLAG_UPDATE_CURRENT updates any
								// matching pending intent.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
									entry.intent = PendingIntent.getActivity(getApplicationContext(), 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj(getApplicationContext()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
								} else {
									entry.intent = PendingIntent.getActivity(getApplicationContext(), 0, QuaveVexIntents.SHOW_SPLASH.getIntentObj(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
								}
								NotificationCenter.getInstance(getApplicationContext()).post(entry);
							}
							// An OFFLINE SIM state from before boot resets the stored SIM state
							// with both flags false.
							CommonPhoneUtils.SimState prevSimState = CommonPhoneUtils.getCurrentIMSIStateOnBoot(
									appContext, false, false);
							if (prevSimState == CommonPhoneUtils.SimState.OFFLINE) {
								dataStorage.updateSimState(false, false);
							}
							if (dataStorage.isActivated()) {
								try {
									Logger.debug("BaseWSWorker", "Device is activated....");
									operationStart("BaseWSWorker", "boot heartbeat after sim state change");
									setUpOnBoot(BootWorker.this.getApplicationContext());
									// elapsedRealtime restarts at zero on boot, so the stored
									// heartbeat time is moved to the new clock base before
									// sending.
									dataStorage.setLastHeartbeat(SystemClock.elapsedRealtime());
									HeartBeatTask.send(BootWorker.this.getApplicationContext());
									DeviceAdminManager manager = DeviceAdminManager.getInstance(BootWorker.this.getApplicationContext());
									if (manager.isAdminActive()) {
										CommonPhoneUtils.registerScreenReceiver(BootWorker.this.getApplicationContext(), true);
									}
								} finally {
									// Ends the heartbeat operation even if setup or the heartbeat
									// throws, passing the worker's input data.
									operationEnded("BaseWSWorker", "boot heartbeat after sim state change", inputData);
								}
							} else {
								Logger.debug("BaseWSWorker", "Device is not activated....");
								NotificationReminder.showActivationReminder(dataStorage);
							}
							// Registered whether or not the device is activated.
							CommonPhoneUtils.registerBatteryReceiver(BootWorker.this.getApplicationContext());
							EventBasedNotification.registerContactObserver(BootWorker.this.getApplicationContext());
							operationEnded("BaseWSWorker", "End Boot Service.", inputData);
						}
					});
					break;
				default:
					break;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return ListenableWorker.Result.failure();
		}
		// Returned as soon as the runnable is queued, before the boot work has finished.
		return ListenableWorker.Result.success();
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
			Logger.debug("BaseWSWorker", "Set up on boot");
			dataStorage.resetSetupState();
			SubscriptionCheck.check(aContext, true);

			AutoBackupTask.schedule(aContext);
			// delete leftover temp files and apk files
			String[] files = aContext.fileList();
			for (String fileName : files) {
				// Matching is case-insensitive. "Temp1", "TEMP.dat" and "x.APK.part" are all
				// deleted, because ".apk" is matched anywhere in the name.
				if (fileName.toLowerCase().startsWith("temp") || fileName.toLowerCase().contains(".apk")) {
					aContext.deleteFile(fileName);
				}
			}

			Logger.debug("test1", "Calling command wrappper location command");
			CommandExecutor.execute(aContext);

			// push message on boot
			MessagingClient messagingClient = new DefaultMessagingClient(aContext);
			// Registers again only when the client is registered but holds no token. A failure is
			// logged, and setup continues.
			if (messagingClient.isRegistered() && messagingClient.getToken() == null) {
				try {
					messagingClient.register();
				} catch (Exception e) {
					Logger.warn("BaseWSWorker", "Push-messaging register", e);
				}
			}
			if (configManager.isFree() && dataStorage.isActivated()) {
				LicenseManager licManager = new LicenseManager(aContext);
				licManager.refresh();
			}
			String number = configManager.getStringConfig(ConfigManager.Configuration.LOCATION_NOTIFICATION);
			if (Logger.isLoggable("BaseWSWorker", Log.DEBUG)) {
				Logger.debug("BaseWSWorker", "location reminder :" + number);
			}
			// A null or blank value, such as "  ", leaves the reminder unscheduled.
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
					Class<SchedulerWorker> workerClass = SchedulerWorker.class;
					// Passes the launch origin to SchedulerWorker as input data.
					Data inputData = new Data.Builder()
							.putString("sq.user.tip.scheduler.launch", "on.boot.completed")
							.build();

					// Schedules SchedulerWorker under the tip scheduler job id with a 1L delay
					// argument.
					JobScheduler2.schedule(aContext, workerClass,
							QuaveVexJob.SECURITY_QUESTION_USER_TIP_SCHEDULER.getId(), 1L, false,false,inputData);
				}
			}
		}
	}

}
