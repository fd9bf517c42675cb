/*
 * Turns forwarded broadcast actions into a scan of the currently connected access point,
 * debouncing bursts of events. onStartCommand posts each action to the shared handler.
 * handleStateChange filters actions and, when the supplicant state is COMPLETED, queues a check
 * two seconds later. checkConnectionAndScan acts only for the newest queued event: it either
 * queues a recheck four seconds later or calls doRealTimeScan2, which runs the scanners on the
 * background executor. Strategies and observers live in a static map keyed by caller key and
 * guarded by the class lock.
 */
package com.zenrivio.sdk.wifi.realtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.ScanStrategy;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.WifiScanTaskImpl;
import com.zenrivio.sdk.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.sdk.wifi.impl.monitor.NeighborSpoofingMonitor;
import com.zenrivio.sdk.wifi.impl.result.WifiReputationImpl;
import com.zenrivio.sdk.wifi.impl.scanner.KarmaScanner;
import com.zenrivio.sdk.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.sdk.wifi.impl.scanner.SSLStripScanner;
import com.zenrivio.sdk.wifi.impl.scanner.Scanner;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;
import com.zenrivio.sdk.wifi.settings.WifiNetworkScanUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that receives Wifi broadcast and start scanning
 */
public class WifiStateService extends Service {
	public static final String ACTION = "com.zenrivio.wifi.WiFiState.changed";
	public static final String KEY_ACTION = "action";
	public static final String KEY_CALLER_KEY = "caller_key";

	/**
	 * Static, so every instance sees registrations made by listeners, even before the service
	 * exists; every access goes through the static synchronized methods.
	 */
	private static final HashMap<String, ScanRegistration> registrations = new HashMap<>();

	private Context context;

	private final Handler handler = BackgroundWorker.getSharedHandler();
	/**
	 * Id of the newest COMPLETED event, guarded by counterLock; it goes back to 0 once a delayed
	 * check gets through.
	 */
	private int eventCounter = 0;
	private final Object counterLock = new Object();
	/**
	 * Set when a four-second recheck is queued after Wifi was found disconnected; a newly
	 * processed action clears it.
	 */
	private final AtomicBoolean checkPending = new AtomicBoolean(false);

	private final Object accessPointLock = new Object();
	private AccessPoint lastAccessPoint = null;
	private long lastScanTime = 0;
	/**
	 * Holds the result of the last isScanBroadcast call; when true, a scan the app requested
	 * bypasses the duplicate-access-point check.
	 */
	private boolean scanTriggered = false;

	private void doRealTimeScan2(String userKey) {
		if(Tracer.isLoggable("ChangeListenerService", Log.DEBUG)) {
			Tracer.d("ChangeListenerService", "This is " + this + " doRealTimeScan()");
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);

		// A monitor starts only when both its own enabled flag and the matching setting are on.
		// Its observer wraps each risk in a reputation for the object and looks up the caller's
		// observer at report time, so nothing is delivered once the key is unregistered.
		if (ArpTableMonitor.getInstance(context).getMonitorEnabled() && WifiConfigUtil.getInstance(context).isARPDetectionEnabled()) {
			ArpTableMonitor.getInstance(context).start();
			ArpTableMonitor.getInstance(context).setObserver((object, risk) -> {
				ScanObserver scanObserver = getScanObserver(userKey);
				if (scanObserver != null) {
					WifiReputationImpl rep = new WifiReputationImpl(object);
					rep.addRisk(risk);
					scanObserver.onScanned(rep);
				}
			});
		}
		if (NeighborSpoofingMonitor.getInstance(context).getMonitorEnabled() && WifiConfigUtil.getInstance(context).isNeighborSpoofingDetectionEnabled()) {
			NeighborSpoofingMonitor.getInstance(context).start();
			NeighborSpoofingMonitor.getInstance(context).setObserver((object, risk) -> {
				ScanObserver scanObserver = getScanObserver(userKey);
				if (scanObserver != null) {
					WifiReputationImpl rep = new WifiReputationImpl(object);
					rep.addRisk(risk);
					scanObserver.onScanned(rep);
				}
			});
		}

		AccessPoint accessPoint = new AccessPoint(
			wifiManager.getConnectionInfo().getSSID(), wifiManager.getConnectionInfo().getBSSID());
		// Skips a repeat scan of the same access point within 6000 ms unless the app triggered it.
		// For example, a scan at t=10000 suppresses one at t=15000, but at t=16000 the check 16000
		// > 16000 fails and the scan runs.
		synchronized (accessPointLock) {
			long now = System.currentTimeMillis();
			if (accessPoint.equals(lastAccessPoint)
				&& ((lastScanTime + 1000 * 6) > now)
				&& !scanTriggered) {
				Tracer.d("ChangeListenerService", "Duplicated access point");
				return;
			}
			lastAccessPoint = accessPoint;
			lastScanTime = System.currentTimeMillis();
		}

		Collection<ScanObject> scanObjects = new LinkedList<>();
		scanObjects.add(accessPoint);

		// OpenWifiScanner is always added; the SSL strip and Karma scanners are added only when
		// their settings are enabled.
		List<Scanner> scannerList = new ArrayList<>();
		scannerList.add(new OpenWifiScanner(context));
		if (WifiConfigUtil.getInstance(context).isSSLStripDetectionEnabled()) {
			scannerList.add(new SSLStripScanner(context));
		}
		if (WifiConfigUtil.getInstance(context).isKarmaDetectionEnabled()) {
			scannerList.add(new KarmaScanner(context));
		}
		// Both lookups return null if the key has been unregistered in the meantime; these values
		// are passed to the task as they are.
		ScanObserver scanObserver = getScanObserver(userKey);
		ScanStrategy scanStrategy = getScanStrategy(userKey);
		WifiScanTaskImpl scanTask = new WifiScanTaskImpl(context, scannerList, scanObjects, scanStrategy, scanObserver);
		BackgroundWorker.getExecutor().execute(scanTask);
	}

	private boolean isScanBroadcast(String action) {
		// True only on API 27 or later, for a scan-results broadcast following a scan the app
		// marked as triggered. Reading the flag also clears it, so each trigger counts once.
		boolean scanTriggered = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
			WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
			&& WifiNetworkScanUtil.getInstance(context).getIsScanTriggeredAndClear();
		if (Tracer.isLoggable("ChangeListenerService", Log.DEBUG)) {
			Tracer.d("ChangeListenerService", "Scan broadcast triggered " + scanTriggered);
		}
		this.scanTriggered = scanTriggered;
		return scanTriggered;
	}

	private void onDelayedCheck(int eventId, String userKey) {
		checkConnectionAndScan(eventId, userKey);
	}

	private void processAction(String action, String userKey) {
		Tracer.d("ChangeListenerService", "Processing action:" + action);
		// Clearing the flag lets a later not-connected result queue a new recheck for this action.
		checkPending.set(false);
		handleStateChange(action, userKey);
	}

	public static synchronized ScanObserver getScanObserver(String userKey) {
		ScanRegistration registration = registrations.get(userKey);
		if (registration == null) {
			return null;
		}
		return registration.observer;
	}

	public static synchronized ScanStrategy getScanStrategy(String userKey) {
		ScanRegistration registration = registrations.get(userKey);
		if (registration == null) {
			return null;
		}
		return registration.strategy;
	}

	private void checkStateChange(String userKey) {
		// Feeds the recheck back through the normal filter and debounce path by posing as a
		// network-state change.
		handleStateChange(WifiManager.NETWORK_STATE_CHANGED_ACTION, userKey);
	}

	private void handleStateChange(String action, String userKey) {
		// isScanBroadcast sits last in the chain, so it runs, and scanTriggered is updated, only
		// when none of the other actions match.
		if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
			|| WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
			|| LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)
			|| "com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED".equals(action)
			|| isScanBroadcast(action)) {
			WifiInfo wifiInfo = getConnectionInfo();

			// With no connection info nothing happens, and the monitors are left as they are.
			if (wifiInfo != null) {
				final SupplicantState state = wifiInfo.getSupplicantState();
				if(Tracer.isLoggable("ChangeListenerService", Log.DEBUG)) {
					Tracer.d("ChangeListenerService", "state is " + state);
					Tracer.d("ChangeListenerService", "state is " + WifiInfo.getDetailedStateOf(state));
				}

				if (state == SupplicantState.COMPLETED) {
					int curEventId;
					// Each COMPLETED event takes a higher id under the lock. For example, three
					// events within two seconds get ids 1, 2 and 3, and only the check for 3 goes
					// on.
					synchronized (counterLock) {
						curEventId = ++eventCounter;
						Handler handler = BackgroundWorker.getSharedHandler();
						handler.postDelayed(() -> onDelayedCheck(curEventId, userKey), 2000);
					}
				} else {
					ArpTableMonitor.getInstance(context).stop();
					NeighborSpoofingMonitor.getInstance(context).stop();
				}
			}
		}
	}

	private void scheduleAction(String action, String userKey) {
		Runnable task = () -> processAction(action, userKey);
		handler.post(task);
	}

	private void checkConnectionAndScan(int curEventId, String userKey) {
		synchronized (counterLock) {
			// Older events stop here. The newest resets the counter to 0, so the next burst starts
			// again from 1.
			if (curEventId < eventCounter) {
				return;
			}
			eventCounter = 0;
		}

		if (!isWifiConnected()) {
			ArpTableMonitor.getInstance(context).stop();
			NeighborSpoofingMonitor.getInstance(context).stop();
			// Thanks to getAndSet, only the first not-connected check after an action queues the
			// 4000 ms recheck; later ones only log.
			if (!checkPending.getAndSet(true)) {
				Tracer.d("ChangeListenerService", "Try to check wifi info again later!");
				Handler handler = BackgroundWorker.getSharedHandler();
				handler.postDelayed(() -> checkStateChange(userKey), 4000);
			} else {
				Tracer.d("ChangeListenerService", "New event double checked!");
			}
		} else {
			WifiInfo wifiInfo = getConnectionInfo();
			String bssid = wifiInfo.getBSSID();
			// Scans only for a non-empty BSSID that is neither all zeros nor all FF.
			if (!TextUtils.isEmpty(bssid)
				&& (!"00:00:00:00:00:00".equalsIgnoreCase(bssid))
				&& (!"FF:FF:FF:FF:FF:FF".equalsIgnoreCase(bssid))) {
				doRealTimeScan2(userKey);
			}
		}
	}

	public static synchronized void register(String userKey, ScanRegistration registration) {
		// Fills in a default strategy before storing, so a registration made with a null strategy
		// still has one.
		registration.ensureStrategy();
		registrations.put(userKey, registration);
	}

	public static synchronized void unregister(String userKey) {
		registrations.remove(userKey);
	}

	@VisibleForTesting
	public WifiInfo getConnectionInfo() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	@VisibleForTesting
	public boolean isWifiConnected() {
		return WifiUtils.isWifiConnected(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every scan path reads the system services through this context, so it must be set before
		// any action is processed.
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; it is ignored and the service stays sticky.
		if (intent == null) return START_STICKY;

		String userKey = intent.getStringExtra(KEY_CALLER_KEY);
		scheduleAction(intent.getStringExtra(KEY_ACTION), userKey);

		return START_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static class ScanRegistration {
		ScanStrategy strategy;
		ScanObserver observer;

		public ScanRegistration(ScanStrategy strategy, ScanObserver observer) {
			this.strategy = strategy;
			this.observer = observer;
		}

		public void ensureStrategy() {
			if (strategy == null) {
				// The default strategy returns 1 for every scan task.
				strategy = wifiScanTask -> 1;
			}
		}
	}
}
