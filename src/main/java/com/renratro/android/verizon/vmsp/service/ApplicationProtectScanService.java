/*
 * Runs a full app privacy scan as a started service. Callers use startScanService, which takes a
 * hold on the action counter and sends an intent with the scan type. stopScanService detaches the
 * listener, cancels any running executor and sends an intent with the stop flag. Each intent
 * reaches handleCommand through onStartCommand, which chooses startScan or stopScan. The executor
 * sits in a static field so the static stop method can reach it without a service instance.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.scan.ScanListenerFactory;
import com.renratro.android.verizon.vmsp.helper.RiskDisplayHelper;
import com.zenrivio.AppPrivacy.cloudscan.FullScanExecutor;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.api.McAfee;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ApplicationProtectScanService extends Service {

	private static final Logger logger = LoggerFactory.getLogger(ApplicationProtectScanService.class);

	private final IBinder binder = new ScanBinder();
	private int scanState = 0;

	private VerizonAppPrefs prefs;
	private int scanType;
	/**
	 * Set by startScan and cleared by stopScanService; static so it can be cancelled from outside
	 * the running service.
	 */
	private static FullScanExecutor scanExecutor;

	public static Intent startScanService(Context context, int scanType) {
		System.out.println("============ApplicationProtectScanService startAppProtectScanService============");

		// When the account check is due, the pending account alarm is cancelled before the scan
		// starts.
		if(AppStateUtil.shouldCheckAccount((VerizonAppPrefs)VerizonAppPrefs.getInstance(context))) {
			AlarmCanceller.cancelAccountAlarm(context);
		}

		// Hold of count 1 under the service tag; it is released in both stopScan and onDestroy.
		ActionCounter.acquire(context, "com.renratro.android.verizon.vmsp.app.protect.scan.service", 1);
		Intent i = new Intent(context, ApplicationProtectScanService.class);
		i.putExtra("com.renratro.android.verizon.vms.scan_type", scanType);
		context.startService(i);
		return i;
	}

	public static void stopScanService(Context context) {

		if(null != scanExecutor) {
			logger.debug("=====ApplicationProtectScanService unregisterListener observer=====");
			scanExecutor.unregisterListener( ScanListenerFactory.getListener(context) );
			scanExecutor.cancelScan();
			scanExecutor = null;
		}

		Intent i = new Intent(context, ApplicationProtectScanService.class);
		i.putExtra("com.renratro.android.verizon.vmsp.stop.privacyservice", true);
		context.startService(i);
	}
	
	private void handleCommand(Intent intent) {
		logger.debug("=====ApplicationProtectScanService handleCommand=====");
		
		if(null != intent) {
			// Falls back to scan type 1 when the intent has no scan type, as with a stop intent
			// from stopScanService.
			scanType = intent.getIntExtra("com.renratro.android.verizon.vms.scan_type", 1);
			// The stop flag takes priority, so a stop intent never starts a scan even though
			// scanType was just read.
			boolean isStop = intent.getBooleanExtra("com.renratro.android.verizon.vmsp.stop.privacyservice", false);
			if(isStop) {
				stopScan();
			}else {
				startScan(scanType);
			}
			
		}
	}

	@Override
	public void onCreate() {
		logger.debug("=====ApplicationProtectScanService onCreate()=====");
		super.onCreate();
		prefs = (VerizonAppPrefs) AppSettings.getInstance( getApplicationContext() );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println(" =========ApplicationProtectScanService onStartCommand==============");
		handleCommand(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		logger.debug("=====ApplicationProtectScanService onDestroy()=====");
		ActionCounter.release("com.renratro.android.verizon.vmsp.app.protect.scan.service");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent startIntent, int startId) {
		logger.debug("=====ApplicationProtectScanService onStart()=====");
		super.onStart(startIntent, startId);
		System.out.println("onStart end");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	public class ScanBinder extends Binder {
	}

	private void startScan(int scanType) {
		try {
			// Blocks until the scan engine reports it is initialized, so the config and scan calls
			// below run only after that.
			McAfee.waitUntilInitialized(getApplicationContext());
			// Compares ordinals of the saved apps-to-scan choice; only DOWNLOADED limits the
			// on-demand scan to downloaded apps, and every other choice clears that limit.
			if (((VerizonAppPrefs) VerizonAppPrefs
					.getInstance(getApplicationContext())).getAppsToScan().ordinal()==VerizonAppPrefs.AppsToScan.DOWNLOADED
					.ordinal()) {
				PrivacyConfigMgr
						.getInstance(this.getApplicationContext())
						.setODSScanDownloadedAppsOnly(true);
			} else {
				PrivacyConfigMgr
						.getInstance(this.getApplicationContext())
						.setODSScanDownloadedAppsOnly(false);
			}

			
			// The listener is registered only after fullScan returns the executor.
			scanExecutor = AppPrivacyMgr.getInstance(this).fullScan(scanType, null);
			scanExecutor.registerListener( ScanListenerFactory.getListener(getApplicationContext()) );
		} catch (Exception e) {
			stopScan();
			Toast.makeText(
					getApplicationContext(),
					R.string.error_starting_app_alert_scan,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void stopScan() {
		
		VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(getApplicationContext());
		// Saves the risk alerts computed by the helper into prefs before the service stops.
		prefs.setRiskAlerts(RiskDisplayHelper.getRiskAlerts(getApplicationContext()));
		
		this.stopSelf();
		ActionCounter.release("com.renratro.android.verizon.vmsp.app.protect.scan.service");
	}

}
