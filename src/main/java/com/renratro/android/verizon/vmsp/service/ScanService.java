/*
 * Runs a device malware scan as a started service, driven by one static intent that is shared
 * between the static entry points and the service. startScan sends the request to
 * DefinitionUpdateService when definitions need an update; otherwise it creates the intent and
 * starts the service, and sendStopScan and sendLowBatteryStop send that same intent again with a
 * stop extra. onStartCommand reads the scan type and stop flags, checks the battery level for type
 * 2, and then either stops the current scan or builds a request of scanners, content enumerators
 * and a policy and passes it to the SDK's DeviceScanMgr. Scan state such as stop-requested,
 * status-notified and scan-enabled is kept in the app preferences. A DeviceScanObserver is
 * registered in onCreate and unregistered in onDestroy, and onDestroy also clears the shared
 * intent.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.util.util.BatteryUtil;
import com.renratro.android.verizon.vmsp.callback.ScanCallback;
import com.renratro.android.verizon.vmsp.common.ScanNotifications;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.observer.DeviceScanObserver;
import com.renratro.android.verizon.vmsp.scan.DeviceScanPolicy;
import com.zenrivio.api.McAfee;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsMessageEnumerator;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.LinkedList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ScanService extends Service {

	/**
	 * These are enum ordinals compared with the stored AppsToScan ordinal in runCustomizeScan, so
	 * reordering the enum changes their values.
	 */
	public final static int SCAN_OFF_TYPE = VerizonAppPrefs.AppsToScan.OFF.ordinal();
	public final static int SCAN_DOWNLOADED_TYPE = VerizonAppPrefs.AppsToScan.DOWNLOADED.ordinal();
	public final static int SCAN_ALL_TYPE = VerizonAppPrefs.AppsToScan.ALL.ordinal();
	public final static String STOP_SCAN_INTENT = "com.renratro.android.vsp.stop.scan.intent";
	public static final String LOW_BATTERY_STOP_SCAN_INTENT = "com.renratro.android.vsp.low.battery.scan.intent";
	/**
	 * Non-null from the first startScan until onDestroy. While it is set, startScan returns it
	 * without starting again and the send methods reuse it, so an extra put on it, such as the
	 * stop flag, stays on it until onDestroy clears it.
	 */
	public static Intent scanIntent = null;
	/**
	 * Static, so it outlives service instances; only stopScan calls it.
	 */
	public static ScanCallback scanCallback = null;
	public static final String SCAN_TYPE = "com.renratro.android.verizon.vms.scan_type";

    /**
     * Set by startDeviceScan and cleared in stopScan; cancellation goes through the manager, not
     * this task.
     */
    private DeviceScanMgr.DeviceScanTask runningScanTask = null;
    private VerizonAppPrefs prefs = null;
    /**
     * Reset at the start of every onStartCommand; onDestroy reads it to decide whether stopScan
     * still has to run.
     */
    boolean stopRequested;
    private int batteryLevel = -1;
    /**
     * Kept across commands: an intent without SCAN_TYPE reuses the previous value, which is 0 on a
     * new instance. Type 2 selects the default scan and the battery checks.
     */
    private int scanType;
    private static final Logger log = LoggerFactory.getLogger(ScanService.class);

    /**
     * Does nothing unless startScan has set the shared intent; otherwise it sends that intent
     * again, so onStartCommand sees the stop flag together with the original scan type.
     */
    public static void sendStopScan(Context ctx) {
        if (null != scanIntent) {
            scanIntent.putExtra(STOP_SCAN_INTENT, true);
            ctx.startService(scanIntent);
        }
    }

    /**
     * The low-battery flag is honoured only when the current scan type is 2.
     */
    public static void sendLowBatteryStop(Context ctx) {
        if (null != scanIntent) {
            scanIntent.putExtra(LOW_BATTERY_STOP_SCAN_INTENT, true);
            ctx.startService(scanIntent);
        }
    }

	/**
	 * Returns null when definitions need an update and the scan has been handed to
	 * DefinitionUpdateService; otherwise it returns the shared intent. If that intent already
	 * exists, nothing is started and the type argument is ignored.
	 */
	public static Intent startScan(Context ctx, int type) {
		log.debug(String.format("START SCAN OF TYPE: %d", new Object[] { type }));
		VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(ctx);
		if (prefs.needsDefinitionUpdate()) {
			// Can't run a scan until we have an update.
			DefinitionUpdateService.requestScanAfterUpdate(ctx, type);
		} else {
			if (null == scanIntent) {
				scanIntent = new Intent(ctx, ScanService.class);
                scanIntent.putExtra(SCAN_TYPE, type);
                ctx.startService(scanIntent);
                log.debug("STARTING SCAN SERVICE");
            }
            return scanIntent;
        }
        return null;
    }

    public static void setScanCallback(ScanCallback callback) {
        scanCallback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());
        // Registers the singleton observer once per service instance; onDestroy unregisters the
        // same instance.
        registerObserver(DeviceScanObserver.getInstance(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * If the scan is stopped, either by the user or the system, we want to
     * notify.
     */
    public void stopScan() {
        log.debug("Stop scan called");
        DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr
                .getInstance(getApplicationContext()).getVsmMgr(
                        "sdk:DeviceScanMgr");
        // If the manager lookup returns null, the cancel is skipped but the cleanup and
        // notifications below still run.
        if (null != deviceScanMgr) {
            deviceScanMgr.cancelDeviceScan(null, true);
        }
        runningScanTask = null;
		log.info("SCAN stopScan");
		stopSelf();
		prefs.setStopRequested(false);
		if (!prefs.isStatusNotified()) {
			if (prefs.getStatusType() == 1) {
				ScanNotifications
						.showScanResult(getApplicationContext());
			} else {
				ScanNotifications.showScanStopped(
						getApplicationContext(), -1162163510);
			}
		}
		if (null != scanCallback) {
			scanCallback.onScanStopped();
		}
    }

	private void registerObserver(DeviceScanObserver deviceScanObserver) {
		log.info("SCAN registerMcAfeeDeviceScanMgrObserver");
		// The manager is looked up from the SDK on each call; a null manager is only logged, so no
		// observer gets registered.
		DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr
				.getInstance(getApplicationContext()).getVsmMgr(
						"sdk:DeviceScanMgr");
		if (deviceScanMgr != null) {
			deviceScanMgr.registerDeviceScanMgrObserver(deviceScanObserver);
		} else {
			log.debug("This is weird how can this be Null -- McAfee Fix it");
		}
	}

	private void unregisterObserver(DeviceScanObserver deviceScanObserver) {
		log.info("SCAN UNregisterMcAfeeDeviceScanMgrObserver");
		DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr
				.getInstance(getApplicationContext()).getVsmMgr(
						"sdk:DeviceScanMgr");
		if (deviceScanMgr != null) {
			deviceScanMgr.unregisterDeviceScanMgrObserver(deviceScanObserver);
		} else {
			log.debug("This is weird how can this be Null -- McAfee Fix it");
		}
	}

	/**
	 * Each content source is added only if its permission is granted: SMS and MMS need
	 * PERMISSION_SMS, and the folder and media enumerators need PERMISSION_STORAGE. Example: apps
	 * set to DOWNLOADED, SMS on, a folder set and storage permission denied gives enumerators
	 * [ApplicationEnumerator(true), SmsMessageEnumerator], with the folder skipped.
	 */
	private void runCustomizeScan(boolean isSMSPathForScan,
			boolean isMMSPathForScan, String filePathForScan,
			boolean isStorageEnable) {

		McAfee.waitUntilInitialized(getApplicationContext());
		log.debug("SCAN McAfee initialized");
		LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
		scanners.add(new McsObjectScanner(getApplicationContext()));
		scanners.add(new CloudAppScanner(getApplicationContext()));

		int appScan = ((VerizonAppPrefs) VerizonAppPrefs
				.getInstance(getApplicationContext())).getAppsToScan()
				.ordinal();
		log.info("SCAN runCustomizeScan sms " + isSMSPathForScan + "mms "
				+ isMMSPathForScan + "folder " + filePathForScan + "appScan "
				+ appScan);
		LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();

		// The OFF ordinal adds no application enumerator, so only messages and files are scanned.
		if (appScan == SCAN_DOWNLOADED_TYPE) {
			enumerators.add(new ApplicationEnumerator(getApplicationContext(),
					true));
		} else if (appScan == SCAN_ALL_TYPE) {
			enumerators.add(new ApplicationEnumerator(getApplicationContext(),
					false));
		}
		if (isSMSPathForScan) {
			if (PermissionHandler.getInstance(getApplicationContext()).isGranted(
					PermissionHandler.PermissionList.PERMISSION_SMS)) {
				SmsMessageEnumerator smsEnum = new SmsMessageEnumerator(
						getApplicationContext());
				enumerators.add(smsEnum);
			}
		}

		if (isMMSPathForScan) {
			if (PermissionHandler.getInstance(getApplicationContext()).isGranted(
					PermissionHandler.PermissionList.PERMISSION_SMS)) {
				MmsMessageEnumerator mmsEnum = new MmsMessageEnumerator(
						getApplicationContext());
				enumerators.add(mmsEnum);
			}
		}
		if (filePathForScan != null) {
			if (PermissionHandler.getInstance(getApplicationContext()).isGranted(
					PermissionHandler.PermissionList.PERMISSION_STORAGE)) {
				FileEnumerator fileEnum = new FileEnumerator(
						getApplicationContext(), filePathForScan);
				enumerators.add(fileEnum);
			}
		}

		if (isStorageEnable) {
			if (PermissionHandler.getInstance(getApplicationContext()).isGranted(
					PermissionHandler.PermissionList.PERMISSION_STORAGE)) {
				MediaFileEnumerator mediaEnum = new MediaFileEnumerator(
						getApplicationContext());
				enumerators.add(mediaEnum);
			}
		}

		LinkedList policyList = new LinkedList();
		policyList.add(new DeviceScanPolicy(getApplicationContext()));
		VsmScanRequest scanRequest = new VsmScanRequest("DeviceScanManual",
				policyList, scanners, enumerators, false);
		DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr
				.getInstance(getApplicationContext()).getVsmMgr(
						"sdk:DeviceScanMgr");
		// Stores the task for stopScan to clear; the null passed here is the same second argument
		// runDefaultScan uses.
		runningScanTask = deviceScanMgr.startDeviceScan(scanRequest, null);
		log.info("SCAN runCustomizeScan runningScanTask "
				+ runningScanTask.toString());
	}

	/**
	 * Scans all applications whatever the stored preference says, adds SMS and MMS when SMS
	 * permission is granted, and adds the whole file system from "/" plus media when storage
	 * permission is granted.
	 */
	private void runDefaultScan() {
		McAfee.waitUntilInitialized(getApplicationContext());
		log.debug("SCAN McAfee initialized");
		LinkedList<ObjectScanner> scanners = new LinkedList<ObjectScanner>();
		scanners.add(new McsObjectScanner(getApplicationContext()));
		scanners.add(new CloudAppScanner(getApplicationContext()));
		LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
		enumerators.add(new ApplicationEnumerator(getApplicationContext(),
				false));

		if (PermissionHandler.getInstance(getApplicationContext()).isGranted(
				PermissionHandler.PermissionList.PERMISSION_SMS)) {
			enumerators.add(new SmsMessageEnumerator(getApplicationContext()));
			enumerators
					.add(new MmsMessageEnumerator(getApplicationContext()));
		}
		if (PermissionHandler.getInstance(getApplicationContext()).isGranted(
				PermissionHandler.PermissionList.PERMISSION_STORAGE)) {
			FileEnumerator fileEnum = new FileEnumerator(
					getApplicationContext(), "/");
			enumerators.add(fileEnum);

			MediaFileEnumerator mediaEnum = new MediaFileEnumerator(
					getApplicationContext());
			enumerators.add(mediaEnum);
		}
		LinkedList policyList = new LinkedList();
		policyList.add(new DeviceScanPolicy(getApplicationContext()));
		VsmScanRequest scanRequest = new VsmScanRequest("DeviceScanManual",
				policyList, scanners, enumerators, false);
		DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr
				.getInstance(getApplicationContext()).getVsmMgr(
						"sdk:DeviceScanMgr");
		runningScanTask = deviceScanMgr.startDeviceScan(scanRequest, null);
		log.info("SCAN runCustomizeScan runningScanTask "
				+ runningScanTask.toString());
	}

    /**
     * The progress notification is shown before the scan request is built. An empty scan-folder
     * string counts as no folder, so runCustomizeScan adds no FileEnumerator for it.
     */
    private void doFullScan() {
        ScanNotifications.showScanProgress(getApplicationContext(),
                -1162163510, 1, this);
        VerizonAppPrefs appPref = (VerizonAppPrefs) VerizonAppPrefs
                .getInstance(getApplicationContext());
		log.info("doFullScan incrementScanStartedCount "
				+ prefs.getScanStartedCount());
		String filePathForScan = null;
		if (prefs.hasScanFolder()) {
			filePathForScan = prefs.getScanFolder();
			filePathForScan = filePathForScan.equals("") ? null : filePathForScan;
		}
		if (scanType == 2) {
			runDefaultScan();
		} else {
			// The SMS setting drives both the SMS and the MMS argument.
			runCustomizeScan(appPref.isSmsScanEnabled(),
					appPref.isSmsScanEnabled(), filePathForScan,
					appPref.isStorageScanEnabled());
		}
	}

    /**
     * After the flags are read: stop requested while a scan is running leads to stopScan; stop
     * requested with nothing running only stops the service; no stop and no running scan sets
     * stop-requested in the prefs and starts a scan; a scan that is running with no stop changes
     * nothing. The scan-enabled preference serves as the running flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopRequested = false;
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs
                .getInstance(getApplicationContext());
        if (null != intent) {
            // Falls back to the current field, so the stop intents, which reuse the original
            // intent, keep the original type.
            scanType = intent.getIntExtra(SCAN_TYPE, scanType);
            stopRequested = intent.getBooleanExtra(STOP_SCAN_INTENT, false);
            if (scanType == 2) {
                if (intent.getBooleanExtra(
                        LOW_BATTERY_STOP_SCAN_INTENT, false)) {
                    prefs.setStopRequested(true);
                    stopRequested = true;
                    if (!prefs.isStatusNotified()) {
                        ScanNotifications.showScanStopped(
                                getApplicationContext(), -1162163510);
                    }
                }
            }
            if (scanType == 2) {
                batteryLevel = -1;
                // Passing a null receiver registers nothing and returns the last sticky
                // battery-changed broadcast.
                final Intent batteryIntent = registerReceiver(
                        null,
                        new IntentFilter(
                                Intent.ACTION_BATTERY_CHANGED));
                int currentBatteryLevel = BatteryUtil.getBatteryLevel(batteryIntent);
                log.debug("SCAN Current battery level:" + currentBatteryLevel
                        + " :  Threshold battery level "
                        + prefs.getBatteryThreshold());
				// A level below the stored threshold turns this command into a stop, with the
				// stopped notice shown unless the status was already notified.
				if (!BatteryUtil.isBatteryLevelSufficient(batteryIntent,
						prefs.getBatteryThreshold())) {
					log.debug("SCAN Stops Battery is critical");
					prefs.setStopRequested(true);
					stopRequested = true;
					if (!prefs.isStatusNotified()) {
						ScanNotifications
								.showScanStopped(getApplicationContext(),
										-1162163510);
					}
				}
            }
        }
        boolean isScanRunning = prefs.isScanEnabled();
        log.info("SCAN onStartCommand");
        if (stopRequested && isScanRunning) {
            log.info("Stopping the scan");
            stopScan();
        } else if (stopRequested) {
            stopSelf();
        } else if (!isScanRunning) {
            prefs.setStopRequested(true);
            doFullScan();
        }
        // Returns the base Service's default restart mode rather than a fixed value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When the system destroys the service with no stop requested, the scan is cancelled and
        // notified here.
        if (!stopRequested) {
            stopScan();
        }
        unregisterObserver(DeviceScanObserver.getInstance(getApplicationContext()));
        // Passing true also removes any foreground notification.
        stopForeground(true);
        log.info("============= onDestroy ==============");
        if (prefs.isStatusNotified()) {
            ScanNotifications.showScanResult(getApplicationContext());
        }
        // Cleared so the next startScan creates a new intent and starts the service again.
        scanIntent = null;
        super.onDestroy();
    }
}
