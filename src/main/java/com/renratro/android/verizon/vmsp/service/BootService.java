/*
 * Does device-start work as a started service. startBootService takes a hold on the action counter
 * and starts the service; onStart hands the service to a BootTask on a new thread, and onDestroy
 * releases the hold. performBootTasks has two paths: before setup is complete it waits for a data
 * connection and may update the setup prompt alarm, then returns. After setup it refreshes app
 * state, cancels or schedules the eligibility, definition and account alarms, may run a silent
 * provision, and sets feature flag 4 from the storage permission.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.servicecommon.ama.exception.LoginException;
import com.renratro.android.servicecommon.ama.service.AccountModule;
import com.renratro.android.servicecommon.ama.service.request.param.FlowParam;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.StatusNotifier;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.feature.FeatureFlags;
import com.zenrivio.api.McAfee;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class BootService extends Service {

	private static final Logger logger = LoggerFactory.getLogger(BootService.class);

	private VerizonAppPrefs prefs;

	public static Intent startBootService(Context context) {

		ActionCounter.acquire(context, "com.renratro.android.verizon.vmsp.boot.service", 1);

		Intent i = new Intent(context, BootService.class);
		context.startService(i);
		return i;
	}

	@Override
	public void onCreate() {
		if (logger.isDebugEnabled()) {
			logger.debug("BootService.onCreate()");
		}
		super.onCreate();
		prefs = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());
	}

	@Override
	public void onStart(Intent startIntent, int startId) {
		super.onStart(startIntent, startId);

		// A new thread is created on each start, so repeated starts run BootTask more than once in
		// parallel.
		Thread t = new Thread(new BootTask(this));
		t.start();

	}

	public void performBootTasks() {

		if (!prefs.isSetupComplete()) {

			logger.debug("ACTIVATION DEVICE ADMIN IN BOOT SERVICE");
			if(Build.FINGERPRINT.contains("unknown")) {
			}
			

			// Wait up to a minute for a data connection
			long startTime = System.currentTimeMillis();
			// Polls every 5000 ms; the limit is checked only after a failed poll. With no
			// connection, polls fall at 0, 5, … 60 s; at 60 s diff equals 60000, which is not
			// greater, so one more sleep ends at 65 s. Interruption also ends the wait.
			while (!hasDataConnection()) {

				long diff = System.currentTimeMillis() - startTime;
				if(diff > 60000) {
					break;
				}
				
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					break;
				}
			}

			boolean isAppProtectOn = AppStateUtil.isAppProtectOn(prefs);

			// A prompt time of -1 with a count of 0 leads to updateSetupPromptAlarm with false and
			// an early return.
			if (prefs.getSetupPromptTime() == -1 && prefs.getSetupPromptCount() == 0) {
				AlarmCanceller.updateSetupPromptAlarm(getApplicationContext(), false);
				return;
			}



			// The same alarm call is made when app protect is on; otherwise this path returns with
			// no alarm change.
			if (isAppProtectOn) {
				AlarmCanceller.updateSetupPromptAlarm(getApplicationContext(), false);
				return;
			}
			return;
		}

		AppStateUtil.updateAppState(getApplicationContext(), prefs);

		// The three flags are read before updateState and before the definition service starts;
		// some are read again below to compare.
		boolean checkEligibility = AppStateUtil.shouldCheckEligibility(prefs);

		boolean checkDefinitions = AppStateUtil.shouldCheckDefinitions(prefs);

		boolean checkAccount = AppStateUtil.shouldCheckAccount(prefs);
		
		// Always true here; passed to scheduleEligibilityService.
		boolean systemBootCompleted = true;

		prefs.updateState();
		if (prefs.isDefinitionUpdateRequired() || checkEligibility) {
			DefinitionUpdateService.ensureRunning(getApplicationContext());
		}

		// The eligibility alarm is cancelled only when the check was due both before and after
		// updateState.
		if (checkEligibility && AppStateUtil.shouldCheckEligibility(prefs)) {
			AlarmCanceller.cancelEligibilityAlarm(getApplicationContext());
		}

		if (checkAccount && SubscriptionUtil.hasSubscription(getApplicationContext())
				&& AppStateUtil.shouldCheckAccount(prefs)) {
			AlarmCanceller.cancelAccountAlarm(getApplicationContext());
		}

		// When definitions were not due, the pending flag is cleared and the status notification
		// refreshed.
		if (checkDefinitions) {
			if (AppStateUtil.shouldCheckDefinitions(prefs)){
				AlarmCanceller.cancelDefinitionAlarms(getApplicationContext());
			}
		}
		else {
			prefs.setDefinitionCheckPending(false);
			StatusNotifier.update(getApplicationContext());
		}
		// Each check that was not due at the start gets its alarm scheduled; the account alarm
		// also needs a subscription.
		if (!checkEligibility) {
			AlarmCanceller.scheduleEligibilityAlarm(getApplicationContext(), prefs);
		}
		if (!checkDefinitions) {
			AlarmCanceller.scheduleDefinitionsAlarm(getApplicationContext(), prefs);
		}
		if (!checkAccount && SubscriptionUtil.hasSubscription(getApplicationContext())) {
			AlarmCanceller.scheduleAccountAlarm(getApplicationContext(), prefs);
		}

		AppStateUtil.onBootCompleted(getApplicationContext());

		// Scheduled only when an eligibility check is required and none is already scheduled.
		if (SubscriptionUtil.isEligibilityCheckRequired(getApplicationContext())	&& prefs.isEligibilityScheduled() == false) {
			AlarmCanceller.scheduleEligibilityService(getApplicationContext(), false, systemBootCompleted);
		}

		// Built from "vmsp/android/" and the model with spaces removed, so a model "Pixel 7" gives
		// "Pixel7".
		String requestTag = ActionCounter.buildTag(getPathPrefix(), getDeviceModel());

		if (ActionCounter.requiresSilentProvision(getApplicationContext(), requestTag)) {
			if (logger.isDebugEnabled()) {
				logger.debug("BootService requiresSilentProvision");
			}
			AccountModule accountModule = ServiceLocator.getInstance().get(
					AccountModule.class);
			// A LoginException is logged and the boot work goes on; other exceptions are not
			// caught.
			try {
				accountModule.silentProvision(false, new FlowParam[0]);
				if (logger.isDebugEnabled()) {
					logger.debug("BootService SilentProvision successful");
				}
			} catch (LoginException e) {
				logger.error("BootService SilentProvision Failure", e);
			}
		}
		
		// Flag 4 follows the storage permission, read after waiting for the scan engine to
		// initialize.
		if(prefs.isScanEngineEnabled()) {
			
			McAfee.waitUntilInitialized(getApplicationContext());
			
			boolean grantStoragePermission = PermissionHandler.getInstance(getApplicationContext()).hasPermission(PermissionHandler.PermissionList.PERMISSION_STORAGE);
			if(grantStoragePermission) { 
				FeatureFlags.setEnabled(4, true);
			}else {
				FeatureFlags.setEnabled(4, false);
			}
		}

	}

	/**
	 * True when either mobile data or Wi-Fi is connected.
	 */
	private boolean hasDataConnection() {
		return NetworkUtil.isMobileDataConnected(getApplicationContext())
				|| NetworkUtil.isWifiConnected(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		ActionCounter.release("com.renratro.android.verizon.vmsp.boot.service");
		if (logger.isDebugEnabled()) {
			logger.debug("BootService.onDestroy()");
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}

	/**
	 * Protected so a subclass can change the parts of the silent-provision request tag.
	 */
	protected String getPathPrefix() {
		return "vmsp/android/";
	}

	protected String getDeviceModel() {
		return Build.MODEL.replace(" ", "");
	}

}
