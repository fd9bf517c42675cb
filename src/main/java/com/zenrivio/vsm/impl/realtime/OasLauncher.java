/*
 * A lazily created singleton that owns four on-access scanners (package, message, file-change and
 * app pre-install) and switches each on or off from a preference key. The constructor fetches the
 * realtime ScanController from VirusScanManager and runs OasInitializer. start() builds the
 * scanner list, applies the preferences and registers a package broadcast receiver with
 * ReceiverRegistry. stop() stops every scanner, empties the list and unregisters the receiver.
 * refreshScanners and checkAndEnable act only on the current list, so they do nothing before
 * start() or after stop(). Infections reported by the pre-install scanner come back through
 * onAppInfected and are forwarded to the listener set with setResultListener.
 */
package com.zenrivio.vsm.impl.realtime;

import app.manager.ScanController;
import app.manager.VirusScanManager;
import app.scan.legacy.ConfigParser;
import app.scan.oas.AppPreInstallScanner;
import app.scan.oas.FileChangeScanner;
import app.scan.oas.MessageOasScanner;
import app.scan.oas.OasScanContext;
import app.scan.oas.OasScanner;
import app.scan.oas.PackageOasScanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

import java.util.LinkedList;
import java.util.List;

/**
 * A component to launch and maintain OAS services.
 */

public class OasLauncher implements AppPreInstallScanner.PreInstallListener {

	/**
	 * Initialize a new instance of the class with the specified context.
	 * 
	 * @param context
	 */

	private OasLauncher(final Context context) {
		this.context = context.getApplicationContext();
		this.prefs = PreferenceHelper.getInstance(this.context);

		final VirusScanManager vsmScanMgr = VirusScanManager.getInstance(this.context);
		if (null != vsmScanMgr) {
			// If VirusScanManager.getInstance returns null, realtimeScanMgr stays null, and that
			// null is what each scanner receives in loadScanners.
			realtimeScanMgr = (ScanController)vsmScanMgr.getManager("sdk:RealtimeScanMgr");
		}

		bootstrap();
	}

	/**
	 * Get an instance of the class.
	 * 
	 * @param context
	 *            The application context.
	 */

	public static OasLauncher getInstance(final Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				// A null context returns null only while no instance exists. Once the singleton is
				// built, later context arguments are ignored.
				if (context == null)
					return null;

				instance = new OasLauncher(context);
			}
			return instance;
		}
	}

	private String toOasScanName(final String scanType) {
		String result = null;
		switch (scanType) {
			case "oas_package_scan":
				result = "OasScanApp";
				break;
			case "oas_file_scan":
				result = "OasScanFile";
				break;
			case "oas_message_scan":
				result = "OasScanMsg";
				break;
			case "oas_app_preinstall":
				result = "OasScanAppPreInstall";
				break;
		}
		return result;
	}

	/**
	 * Maps a scanner name to its preference key, the reverse of toOasScanName. An unrecognised
	 * name yields null, and a null name makes the String switch throw a NullPointerException.
	 */
	private String toScanType(final String scanName) {
		String result = null;
		switch (scanName) {
			case "OasScanApp":
				result = "oas_package_scan";
				break;
			case "OasScanFile":
				result = "oas_file_scan";
				break;
			case "OasScanMsg":
				result = "oas_message_scan";
				break;
			case "OasScanAppPreInstall":
				result = "oas_app_preinstall";
				break;
		}
		return result;
	}

	private void disableAllScanners() {
		Tracer.d(LOG_TAG, "disableAllOasScan.");
		for (OasScanner scanner : oasScanners) {
			scanner.stop();
		}
	}
	
	private void bootstrap(){
		new OasInitializer(context).initialize();
	}

	private void loadScanners() {
		Tracer.d(LOG_TAG, "loadOasScan.");
		// Clearing first keeps repeated loads from holding two copies of each scanner.
		oasScanners.clear();
		OasScanContext ctx = new OasScanContext();
		oasScanners.add(new PackageOasScanner(context,realtimeScanMgr));
		oasScanners.add(new MessageOasScanner(context,realtimeScanMgr));
		
		//config for file change
		String watchPathsStr = prefs.getString("oas_file_scan_watch_path", "{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}"); 
		int interval = prefs.getInt("oas_file_scan_ss_interval", 3000);
		int numberOfFiles = prefs.getInt("oas_file_scan_ss_threshold", 300);
		oasScanners.add(new FileChangeScanner(context, realtimeScanMgr, 
				ConfigParser.parseConfig(watchPathsStr), interval, numberOfFiles));
	
		// Passing this as the PreInstallListener routes pre-install infections through
		// onAppInfected below.
		oasScanners.add(new AppPreInstallScanner(context, realtimeScanMgr,this,ctx));
	}

	/**
	 * The default of false keeps a scanner stopped until its key is set. For example,
	 * "OasScanFile" maps to key "oas_file_scan".
	 */
	private boolean isPrefEnabled(final String scanName) {
		final String key = toScanType(scanName);
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * Round-trips through the scanner name, for example "oas_message_scan" to "OasScanMsg" and
	 * back to "oas_message_scan". An unrecognised type yields a null name, which throws in
	 * toScanType's switch.
	 */
	public boolean isScanTypeEnabled(final String scanType){
		return isPrefEnabled(toOasScanName(scanType));
	}

	/**
	 * Start OAS scanner launcher
	 */
	
	public void start() {
		// The started flag makes repeated start() calls do nothing until stop() resets it.
		if (started) {
			return;
		}
		
		Tracer.d(LOG_TAG, "start.");
		loadScanners();
		checkAndEnable();
		// The same receiver object is reused across restarts, and ReceiverRegistry ignores a
		// receiver that is already registered.
		if (packageReceiver == null) {
			packageReceiver = new PackageBroadcastReceiver();
		}

		ReceiverRegistry.register(packageReceiver);
		started = true;
	}

	/**
	 * Stop OAS scanner launcher
	 */
	
	public void stop() {
		if(!started) {
			return;
		}
		
		Tracer.d(LOG_TAG, "stop.");
		disableAllScanners();
		// After clearing, checkAndEnable and refreshScanners iterate an empty list until start()
		// reloads the scanners.
		oasScanners.clear();
		ReceiverRegistry.unregister(packageReceiver);
		started = false;
	}

	/**
	 * Restart all the oas scanners
	 */
	public void refreshScanners(boolean restart) {
		synchronized (oasScanners) {
			for (final OasScanner scanner : oasScanners) {
				// With restart true, every scanner is stopped first so checkAndEnable starts the
				// enabled ones from a stopped state. With false, the preferences are only
				// re-applied.
				if (restart) {
					scanner.stop();	
				}
			}
			checkAndEnable();
		}
	}

	public void checkAndEnable(){
		Tracer.d(LOG_TAG, "checkAndEnable.");
		for (final OasScanner scanner : oasScanners) {
			final String scannerName = scanner.getScannerName();
			// Every scanner is either started or stopped on each call, so a key that changed since
			// the last call takes effect here.
			if (isPrefEnabled(scannerName)) {
				scanner.start();
			} else {
				scanner.stop();
			}
		}
	}

	@Override
	public void onAppInfected(String aOasScannerType, InfectedObj obj, ApplicationInfo applicationInfo) {
		// Results are dropped when no listener has been set.
		if(resultListener!=null)
			resultListener.onAppInfected(aOasScannerType, obj, applicationInfo);
	}

	/**
	 * @param resultListener the resultListener to set
	 */
	public void setResultListener(AppPreInstallScanner.PreInstallListener resultListener) {
		this.resultListener = resultListener;
	}

	private static OasLauncher instance;
	private static final Object instanceLock = new Object();
	private final List<OasScanner> oasScanners = new LinkedList<OasScanner>();
	private ScanController realtimeScanMgr;
	private Context context;
	private PackageBroadcastReceiver packageReceiver;
	private PreferenceHelper prefs;
	private boolean started = false;
	private AppPreInstallScanner.PreInstallListener resultListener;
	private static final String LOG_TAG = "SDKVSMOasLauncher";
}
