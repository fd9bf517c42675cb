/*
 * Bridges the SDK real-time scan interface to the underlying scan manager and reports engine
 * events to one observer per scan type. A single instance per process comes from getInstance,
 * which also restores the manager's defaults and installs the built-in technology resolver as the
 * strategy. Public scan-type strings such as "oas_file_scan" become RTS_TYPE values for enable,
 * disable and isEnabled. Engine callbacks carry either a scanner name or a content type, which is
 * mapped back to the same strings to find the observer. The adapter stays registered as an event
 * listener only while at least one observer is stored.
 */
package com.zenrivio.vsm.impl.realtime;

import app.manager.ScanController;
import app.manager.VirusScanManager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.sdk.vsm.RealTimeScan;
import com.zenrivio.sdk.vsm.ScanObserver;
import com.zenrivio.sdk.vsm.ScanStrategy;
import com.zenrivio.sdk.vsm.content.ScanApplication;
import com.zenrivio.sdk.vsm.content.ScanMessageBase;
import com.zenrivio.sdk.vsm.content.ScanPath;
import com.zenrivio.sdk.vsm.content.ScanSource;
import com.zenrivio.sdk.vsm.manager.VSMRealTimeScanManager;
import com.zenrivio.vsm.impl.manager.RealTimeScanManagerImpl;
import com.zenrivio.vsm.impl.realtime.strategy.OasScanStrategyImpl;
import app.scan.oas.AppPreInstallScanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeScanAdapter implements RealTimeScan, ScanController.ScanEventListener,
		AppPreInstallScanner.PreInstallListener {
	@Override
	public synchronized void disable(final String scanType) {
		final VSMRealTimeScanManager.RTS_TYPE type = toRtsType(scanType);
		if(type!=null)
			vsmScanManager.disable(type);
	}

	@Override
	public synchronized void enable(final String scanType) {
		final VSMRealTimeScanManager.RTS_TYPE type = toRtsType(scanType);
		if(type!=null)
			vsmScanManager.enable(type);
		// The strategy is reapplied after every enable, even for an unknown type, so the manager
		// holds the current strategy object whenever a scan type is turned on.
		applyStrategy();
	}

	@Override
	public synchronized boolean isEnabled(final String scanType) {
		final VSMRealTimeScanManager.RTS_TYPE type = toRtsType(scanType);
		if(type==null)
			return false;
		
		return vsmScanManager.isEnabled(type);
	}

	@Override
	public synchronized void setScanObserver(final String scanType, final ScanObserver observer) {
		// An observer is stored or removed only for a type that is currently enabled, and the map
		// is left unchanged for a disabled type. Passing null removes that type's observer.
		if(isEnabled(scanType))
			putObserver(observer, scanType);

		// Listener registration follows the map: once the last observer is removed, the adapter
		// stops receiving engine events, and storing any observer registers it again.
		if(observers.size()==0)
			realtimeScanMgr.removeEventListener(this);
		else
			realtimeScanMgr.addEventListener(this);
	}

	@Override
	public synchronized void setScanStrategy(final ScanStrategy strategy) {
		strategyImpl.setScanStrategy(strategy);
        applyStrategy();
	}

	private RealTimeScanAdapter(Context context, final VSMRealTimeScanManager vsmRealTimeScanManager) {
		// The reassigned parameter means VirusScanManager and the strategy wrapper receive the
		// application context, not the caller's context.
		context = context.getApplicationContext();
		final VirusScanManager vsmScanMgr = VirusScanManager.getInstance(context);
		if (null != vsmScanMgr) {
			// realtimeScanMgr stays null when no VirusScanManager instance is returned.
			realtimeScanMgr = (ScanController)vsmScanMgr.getManager("sdk:RealtimeScanMgr");
		}
		this.vsmScanManager = vsmRealTimeScanManager;
		observers = new HashMap<String, ScanObserver> (3);
		// The strategy field initializer runs before this constructor body, so the resolver is
		// already set when it is passed here.
		strategyImpl = new OasScanStrategyImpl(context, strategy);
		applyStrategy();
	}
	
	/**
	 * The arguments matter only on the first call; later calls return the existing instance and
	 * ignore them. initialize runs after construction is complete, and it needs
	 * vsmRealTimeScanManager to be a RealTimeScanManagerImpl because it casts it.
	 */
	public static synchronized RealTimeScanAdapter getInstance(final Context ctx,
			final VSMRealTimeScanManager vsmRealTimeScanManager) {
		if (instance == null) {
			instance = new RealTimeScanAdapter(ctx, vsmRealTimeScanManager);
			instance.initialize();
		}
		return instance;
	}


	@Override
	public void onAppInfected(String aOasScannerType, InfectedObj obj, ApplicationInfo applicationInfo) {
		if(obj==null)
			return;
		final ScanObserver observer = getObserver("oas_app_preinstall");
		ScanResults.reportInfectedObj(obj, observer);
	}

	@Override
	public void onScanError(String aOasScannerType, String errorCode) {
		if (TextUtils.isEmpty(aOasScannerType))
			return;

		final String scanType = toOasScanType(aOasScannerType);
		final ScanObserver scanObserver = getObserver(scanType);
		if(scanObserver!=null)
			scanObserver.onStarted();
	}

	@Override
	public void onInfectedObject(InfectedObj obj) {
		// The observer is chosen by the object's content type, so SMS and MMS share the message
		// observer; an unrecognized type maps to a null key, which finds no observer.
		final ScanObserver scanObserver = getObserver(toOasTypeFromContent(obj.getContentType()));
		ScanResults.reportInfectedObj(obj,
		scanObserver);
	}

	@Override
	public void onObjectScanned(ScanObj obj, int numInfected) {
		final ScanObserver scanObserver = getObserver(toOasTypeFromContent(obj.getContentType()));
		ScanResults.reportScanObj(obj,
				scanObserver);
	}

	@Override
	public void onScanFinished(final String aOasScannerType, String entryPath,
			List<InfectedObj> infectedObjects) {
		if (Tracer.isLoggable(LOG_TAG, Log.DEBUG)) {
			Tracer.d(LOG_TAG, "onScanFinish aOasScannerType:" + aOasScannerType);
		}
		if (TextUtils.isEmpty(aOasScannerType))
			return;

		final ScanObserver scanObserver = getObserver(toOasScanType(aOasScannerType));
		// Completion is reported twice: first with the constant 6, then with the infected list,
		// which is null when the input is null or empty or when no object has threats.
		if(scanObserver!=null) {
			scanObserver.onCompleted(6);
			scanObserver.onCompleted(ScanResults.convertInfectedList(infectedObjects));
		}
	}

	/**
	 * Maps engine scanner names to the public scan-type strings and yields null for an unknown
	 * name. Callers filter out null or empty names first, because the switch cannot take null.
	 */
	private String toOasScanType(String type) {
		switch (type) {
			case "OasScanApp":
				return "oas_package_scan";
			case "OasScanFile":
				return "oas_file_scan";
			case "OasScanMsg":
				return "oas_message_scan";
			case "OasScanAppPreInstall":
				return "oas_app_preinstall";
		}
		return null;
	}

	private String toOasTypeFromContent(String type) {
		if (ContentType.FILE.getTypeString().equalsIgnoreCase(type)) {
			return "oas_file_scan";
		} else if (ContentType.MMS.getTypeString().equalsIgnoreCase(type)
				|| ContentType.SMS.getTypeString().equalsIgnoreCase(type)) {
			return "oas_message_scan";
		} else if (ContentType.APP.getTypeString().equalsIgnoreCase(type)) {
			return "oas_package_scan";
		}
		return null;
	}

	/**
	 * The reverse table for the public API; any unlisted string returns null.
	 */
	private VSMRealTimeScanManager.RTS_TYPE toRtsType(String type) {
		switch (type) {
			case "oas_package_scan":
				return VSMRealTimeScanManager.RTS_TYPE.PACKAGE;
			case "oas_file_scan":
				return VSMRealTimeScanManager.RTS_TYPE.FILE;
			case "oas_message_scan":
				return VSMRealTimeScanManager.RTS_TYPE.MESSAGE;
			case "oas_app_preinstall":
				return VSMRealTimeScanManager.RTS_TYPE.APP_PRE_INSTALL;
		}
		return null;
	}

	private void applyStrategy() {
		vsmScanManager.setStrategy(strategyImpl);
	}

	private void putObserver(final ScanObserver observer, final String scanType) {
		if(observer==null)
			observers.remove(scanType);
		else
			observers.put(scanType, observer);
	}
	
	/**
	 * Synchronized so that engine callbacks, which are not synchronized themselves, read the map
	 * under the same lock as setScanObserver. A null scanType simply finds nothing, since HashMap
	 * accepts null keys.
	 */
	private synchronized ScanObserver getObserver(final String scanType) {
		ScanObserver observer = null;
		if(observers.containsKey(scanType))
			observer = observers.get(scanType);
		
		return observer;
	}
	
	/**
	 * Restores the manager's defaults first, then sets the resolver as the strategy, so both the
	 * wrapper and the manager use it.
	 */
	private void initialize(){
		((RealTimeScanManagerImpl) vsmScanManager).restoreDefaults();
		setScanStrategy(strategy);
	}

	/**
	 * Picks the scan technology for a source: 1 for paths and messages, -1 for applications, 0 otherwise.
	 */
	private static class ScanTechnologyResolver implements ScanStrategy {
			@Override
			public int getTechnology(ScanSource source) {
				// A null source also yields 0. The instanceof checks run in order, so a source
				// matching several types takes the first match.
				int technology = 0;
				if (source != null) {
					if (source instanceof ScanPath) {
						technology = 1;
					} else if (source instanceof ScanApplication) {
						technology = -1;
					} else if (source instanceof ScanMessageBase) {
						technology = 1;
					}
				}
				return technology;
			}
	}

	private final OasScanStrategyImpl strategyImpl;
	private final VSMRealTimeScanManager vsmScanManager;
	/**
	 * Keyed by public scan-type string, with at most one observer per type.
	 */
	private final Map<String, ScanObserver> observers;
	private ScanController realtimeScanMgr = null;
	private static RealTimeScanAdapter instance;

	private final ScanStrategy strategy = new ScanTechnologyResolver();
	private static final String LOG_TAG = "RealTimeScanImplAdapter";
}
