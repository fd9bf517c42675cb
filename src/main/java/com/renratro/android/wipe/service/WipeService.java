/*
 * Runs a device wipe as a set of queued tasks and reports progress to the server. onCreate creates
 * and starts a WakeWorkManager given a StartupRunnable; onStartCommand seeds a progress map,
 * starts a WipeWorker thread and enqueues one task per bit enabled in the wipe mask. Tasks call
 * back through WipeTaskListener to store progress, record failure and finish; the finish that
 * finds the queue idle sends the acks, stops the service and may start a full sync. Acks go
 * straight to RestClient when connected and registered, otherwise they are queued for
 * SmsAckService.
 */
package com.renratro.android.wipe.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AccountSettings;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.common.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.common.service.SmsAckService;
import com.renratro.android.common.service.beans.BackupSyncService;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.servicecommon.ama.util.WakeWorkManager;
import com.renratro.android.sync.config.mode.SyncModeProvider;
import com.renratro.android.sync.models.SyncDirection;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ExceptionUtil;
import com.renratro.android.wipe.R;
import com.renratro.android.wipe.action.FactoryWipe;
import com.renratro.android.wipe.callback.WipeTaskListener;
import com.renratro.android.wipe.task.AclEventLogger;
import com.renratro.android.wipe.task.BluetoothDeviceStore;
import com.renratro.android.wipe.task.DeleteAudios;
import com.renratro.android.wipe.task.DeleteCalendar;
import com.renratro.android.wipe.task.DeleteCallHistory;
import com.renratro.android.wipe.task.DiscoveryStore;
import com.renratro.android.wipe.task.LongListToken;
import com.renratro.android.wipe.task.StringListToken;

import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class WipeService extends Service implements WipeTaskListener {

	static final Logger logger = LoggerFactory.getLogger(WipeService.class);
	
	private final static String wakeLockTag = WipeService.class.getName() + "-WakeWorkManager";

	/**
	 * Component tag to status, e.g. "contacts" to "0/-1"; written by onProgress and the report
	 * methods, serialised by buildProgressString. A later put for the same tag replaces the
	 * earlier value.
	 */
	private final HashMap<String, String> progressValues = new HashMap<String, String>();

	protected WakeWorkManager taskQueue = null;

	private Thread workerThread = null;

	/**
	 * failureMessage and failed are set together by onFailure and read by finishWipe to decide on
	 * the FAILED ack.
	 */
	private String failureMessage = null;

	private boolean resetApplication = false;

	private boolean failed = false;

	/**
	 * Signals whether the task is running or not
	 */
	boolean running = false;

	/**
	 * Resolves the registered alarm receiver class, schedules the alarm intent for it, then turns
	 * auto sync off.
	 */
	public void scheduleAlarm() {

		@SuppressWarnings("rawtypes")
		Class alarmReceiverClass = ServiceLocator.getInstance().resolveClass(BaseAlarmReceiver.class);
		Intent alarmIntent = new Intent(Actions.ALARM, null, getApplicationContext(),
			alarmReceiverClass);

		AlarmScheduler.schedule(getApplicationContext(), alarmIntent);

		/*
		 * Turn off the Auto Sync
		 */
		AppSettings2 settings = AppSettings2.getInstance(getApplicationContext());
		settings.setAutoSyncEnabled(false);
		settings.setAutoSyncFrequency(AutoSyncFrequency.NEVER);
	}

	/**
	 * Whether the wiped event is recorded in the recent events.
	 */
	public boolean shouldRecordWipeEvent() {
		// Returns true here; an override returning false stops StartupRunnable from adding the
		// wiped recent event.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();

			// taskQueue is created and started here and is used later by onStartCommand,
			// finishWipe and onDestroy.
			taskQueue = new WakeWorkManager(this, wakeLockTag, new StartupRunnable());
			taskQueue.start();

		}
		catch (Exception e) {
			// Creation failures are reported as a FAILED ack with code W105 and the stack trace.
			sendAck("FAILED", "Failed onCreate(): " + ExceptionUtil.getStackTrace(e), "W105");
		}
	}

	private class StartupRunnable implements Runnable {

		@Override
		public void run() {
			/*
			 * Schedule the alarm if an alarm receiver is registered.
			 */
			if (ServiceLocator.getInstance().findClass(BaseAlarmReceiver.class, null) != null) {
				scheduleAlarm();
			}

			if (resetApplication) {
				ActionCounter.resetApplication(getApplicationContext());
			}

			if (shouldRecordWipeEvent()) {
				AppCatalogPrefs.getInstance(WipeService.this.getApplicationContext()).addRecentEvent(
					getString(R.string.recent_event_wiped));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.info("WipeService started");
		// Subclass hook runs before any progress is seeded or any task is queued.
		onBeforeWipe();

		startWorker();

		if (null != intent) {
			// A factory wipe after sync bypasses the task queue: FactoryWipe runs and the method
			// returns before resetApplication is read or any task is enqueued, though startWorker
			// has already run.
			if (intent.getBooleanExtra("com.renratro.android.extra.wipe.factory.after.sync", false)) {
				Class deviceManagerReceiverClass = ServiceLocator.getInstance().resolveClass(
					DeviceManagerSettingsReceiver.class);
				new FactoryWipe(this, deviceManagerReceiverClass,
					SmsAckService.class, null, false).execute(true);

				// START_REDELIVER_INTENT asks the system to redeliver this intent if the process
				// is killed before stopSelf for this start.
				return START_REDELIVER_INTENT;
			}

			resetApplication = intent.getBooleanExtra("com.renratro.android.extra.reset.application", false);
		}

		// construct task queue for service
		if (isWipeEnabled(1)) {
			logger.info("enqueing DeleteContacts");
			BluetoothDeviceStore task = new BluetoothDeviceStore(getApplicationContext(), startId, this);
			taskQueue.enqueue(task);
		}

		if (isWipeEnabled(2)) {
			logger.info("enqueing DeleteSDCard");
			LongListToken sdcardTask = new LongListToken(getApplicationContext(), startId, this);
			taskQueue.enqueue(sdcardTask);
		}

		if (isWipeEnabled(32)) {
			logger.info("enqueing DeleteAudios");
			DeleteAudios audioTask = new DeleteAudios(getApplicationContext(), startId, this);
			taskQueue.enqueue(audioTask);
		}

		if (isWipeEnabled(64)) {
			logger.info("enqueing DeleteVideos");
			StringListToken videoTask = new StringListToken(getApplicationContext(), startId, this);
			taskQueue.enqueue(videoTask);
		}

		if (isWipeEnabled(128)) {
			logger.info("enqueing DeletePictures");
			AclEventLogger pictureTask = new AclEventLogger(getApplicationContext(), startId, this);
			taskQueue.enqueue(pictureTask);
		}

		if (isWipeEnabled(4)) {
			logger.info("enqueing DeleteSMS");
			DiscoveryStore smsTask = new DiscoveryStore(getApplicationContext(), startId, this);
			taskQueue.enqueue(smsTask);
		}

		if (isWipeEnabled(8)) {
			logger.info("enqueing DeleteCalendar");
			DeleteCalendar calendarTask = new DeleteCalendar(getApplicationContext(), startId, this);
			taskQueue.enqueue(calendarTask);
		}

		if (isWipeEnabled(16)) {
			logger.info("enqueing DeleteCallHistory");
			DeleteCallHistory callLogsTask = new DeleteCallHistory(getApplicationContext(), startId, this);
			taskQueue.enqueue(callLogsTask);
		}

		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// Stops the queue before the DeviceUtil check and the superclass teardown.
		taskQueue.stop();
		
		if (!DeviceUtil.isReady(getApplicationContext())) {
			DeviceUtil.prepare(getApplicationContext());
		}
		
		super.onDestroy();
	}

	private void startWorker() {
		reportPendingStatus();

		// running stays true until finishWorker clears it.
		this.running = true;
		Runnable work = new WipeWorker(this);
		workerThread = new Thread(work);
		workerThread.start();
	}

	private void reportPendingStatus() {
		reportLockStatus();

		if (isWipeEnabled(1)) {
			// Each enabled component starts at "0/-1" until a task's onProgress replaces it; bit 2
			// seeds two keys, files and folders.
			putProgress("contacts", "0/-1");
		}

		if (isWipeEnabled(2)) {
			putProgress("files", "0/-1");
			putProgress("folders", "0/-1");
		}

		if (isWipeEnabled(32)) {
			putProgress("audios", "0/-1");
		}

		if (isWipeEnabled(64)) {
			putProgress("videos", "0/-1");
		}

		if (isWipeEnabled(128)) {
			putProgress("pictures", "0/-1");
		}

		if (isWipeEnabled(4)) {
			putProgress("sms", "0/-1");
		}

		if (isWipeEnabled(8)) {
			putProgress("calendar", "0/-1");
		}

		if (isWipeEnabled(16)) {
			putProgress("calllogs", "0/-1");
		}
	}

	/**
	 * Reports the lock status to progress string.
	 */
	private void reportLockStatus() {
		AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		DeviceInfo deviceInfo = DeviceInfo.get(getApplicationContext());
		// Writes one lock key per call, in the priority secure, random, locked, secured, else
		// lock=off. Keys from earlier calls stay in the map, so a stale lock key can remain beside
		// a newer one.
		if (ActionCounter.isLocked(appSettings.getDeviceState()) || ActionCounter.isSecured(appSettings.getDeviceState())) {
			if (deviceInfo.isSecureLockEnabled()) {
				putProgress("locksecure", "on");
			}
			else if (deviceInfo.isRandomLockEnabled()) {
				putProgress("lockrandom", "on");
			}
			else if (ActionCounter.isLocked(appSettings.getDeviceState())) {
				putProgress("lock", "on");
			}
			else if (ActionCounter.isSecured(appSettings.getDeviceState())) {
				putProgress("locknative", "on");
			}
		}
		else {
			putProgress("lock", "off");
		}
	}

	public void putProgress(String componentTag, String status) {
		progressValues.put(componentTag, status);
	}

	final String buildProgressString() {
		// Refreshes the lock entry so the string reflects the state at send time.
		reportLockStatus();

		StringBuilder sb = new StringBuilder("");
		// HashMap order, so lines come in no fixed order; each ends with "&#10;", the XML newline
		// entity. Example: "lock=off&#10;sms=0/-1&#10;".
		for (String key : progressValues.keySet()) {
			sb.append(key);
			sb.append("=");
			sb.append(progressValues.get(key));
			sb.append("&#10;");
		}
		return sb.toString();
	}

	private void clearProgress() {
		progressValues.clear();
	}

	private void finishWorker() {
		this.running = false;
		this.workerThread = null;

		String progress = buildProgressString();
		// reportLockStatus always adds an entry, so the string is non-empty here even after
		// clearProgress, and the INPROGRESS ack carries at least the lock line.
		if (progress != null && (progress == null || !progress.isEmpty())) {
			sendAck("INPROGRESS", progress, null);
		}
	}

	protected int getWipeMask() {
		// 255 enables all eight task bits; a restricted wipe ANDs with 31, keeping 1 to 16 and
		// dropping 32, 64 and 128 (255 & 31 = 31).
		int mask = 255;
		AccountSettings accountSettings = AccountSettings.getInstance(getApplicationContext());
		if (accountSettings.isRestrictedWipe()) {
			mask = mask & 31;
		}

		return mask;
	}

	private boolean isWipeEnabled(int task) {
		// True only when every bit of task is in the mask; e.g. task 32 with mask 31 gives 0, so
		// false.
		return (getWipeMask() & task) == task;
	}

	/**
	 * Sends an ack.
	 * 
	 * @param action
	 *            The action
	 * @param message
	 *            The message
	 * @param error
	 *            The error code
	 */
	protected void sendAck(String action, String message, String error) {
		try {
			String msg = message;
			String act = action;
			RestClient.Status restClient = RestClient.Status.getInstance();

			if (restClient.isConnected() && restClient.isRegistered()) {
				// No error means success: the message is wrapped as WIPE DETAILS and the action
				// becomes COMPLETE unless a lock is pending; an empty error wraps it as SYNC
				// DETAILS; any other error sends it unchanged.
				if (error == null) {
					msg = String.format("WIPE DETAILS(%s);Erase Successful", message);

					if (!ActionCounter.isLockPending(AppSettings.getInstance(getApplicationContext()).getDeviceState())) {
						act = "COMPLETE";
					}
				}
				else if (error.isEmpty()) {
					msg = String.format("SYNC DETAILS(%s)", message);
				}

				try {
					RestClient.getInstance(getApplicationContext())
						.sendAck("wipe", act, msg, System.currentTimeMillis());
					// Returns after a direct send so the ack is not also queued.
					return;
				}
				catch (ApiException ae) {
					// We'll just queue the ack down below
				}
			}

			// Reached when offline, unregistered or after ApiException; it queues the original
			// action, message and error, not the reformatted ones.
			queueAck(action, message, error);

		}
		catch (AckQueueException aqe) {
			logger.error("Failed to queue ack", aqe);
		}
	}

	/**
	 * Queues an ack and starts the ack service.
	 * 
	 * @throws AckQueueException
	 */
	private void queueAck(String action, String message, String error) throws AckQueueException {
		ServerActionUtil.sendAck(getApplicationContext(), "wipe", action, message, error);
		// The pending-acks counter is set before SmsAckService is started to deliver the queue.
		ActionCounter.setCounter(getApplicationContext(), Actions.PENDING_ACKS, 1);
		startService(new Intent(getApplicationContext(), SmsAckService.class));
	}

	public void finishWipe(int startId) {
		// Every task calls this when it finishes; only a call that finds the queue idle completes
		// the wipe, so earlier finishers do nothing.
		if (taskQueue.isIdle() == true) {
			ActionCounter.trigger(Actions.WIPE_FINISHED);

			if (failed) {
				// Progress is cleared so the failure ack stands alone; the following progress ack
				// then holds only the lock entry.
				clearProgress();

				String msg = "Failed onStart(): " + failureMessage;
				sendAck("FAILED", msg, "W105");
			}

			// Send the ack
			finishWorker();

			// stopSelf(startId) stops the service only if startId is the latest start request.
			stopSelf(startId);
			sendFullSyncIfNeeded();
		}
	}

	protected void onBeforeWipe() {
		// hook for subclasses
	}
	
	protected void sendFullSyncIfNeeded() {
		// A full sync is started when either auto backup or auto sync is enabled.
		if(SyncModeProvider.getInstance().isAutoBackupEnabled() || SyncModeProvider.getInstance().isAutoSyncEnabled()) {
			startFullSync();
		}
	}
	
	
	private void startFullSync() {	
		@SuppressWarnings("rawtypes")
		Class backupWorkItemClass = ServiceLocator.getInstance().findClass(BackupSyncService.class, null);
		if (backupWorkItemClass != null) {
			Intent backupService = new Intent(this, backupWorkItemClass);
			backupService.putExtra("com.renratro.android.extra.full.sync", true);
			backupService.putExtra("com.renratro.android.extra.sms.invoked", true);
			backupService.putExtra("com.renratro.android.extra.auto.sync.type", AutoSyncFileTypes.CONTACTS_IMAGES_VIDEOS.getSmsCommand());
			backupService.putExtra("com.renratro.android.extra.sync.direction", SyncDirection.Sync);
			startService(backupService);
		}
	}

	@Override
	public void onProgress(String key, String value) {
		// Tasks report per-component status here, replacing the seeded "0/-1" entry.
		this.putProgress(key, value);

	}

	@Override
	public void onFailure(String message) {
		// Only the latest failure message is kept; a single failure marks the whole wipe as
		// failed.
		this.failureMessage = message;
		this.failed = true;

	}

	@Override
	public void onTaskFinished(int startId) {
		this.finishWipe(startId);

	}

}
