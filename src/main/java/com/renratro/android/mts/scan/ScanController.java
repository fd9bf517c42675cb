package com.renratro.android.mts.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.mts.apps.AppManager;

/**
 * While the results are shown, drops apps removed from the device from the scanned apps and tells
 * the after-scan screens to refresh.
 */
public class ScanController {
	private static ScanController instance;

	private final Context context;
	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getData() != null) {
				AppManager.getInstance().removeApp(intent.getData().getSchemeSpecificPart());
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_RESULTS_UPDATED"));
			}
		}
	};
	private int started;

	private ScanController(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ScanController getInstance(Context context) {
		if (instance == null) {
			instance = new ScanController(context);
		}
		return instance;
	}

	public synchronized void start() {
		if (started++ == 0) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			context.registerReceiver(packageReceiver, filter);
		}
	}

	public synchronized void stop() {
		if (started > 0 && --started == 0) {
			context.unregisterReceiver(packageReceiver);
		}
	}

	/** A finished scan: the after-scan screens read the new results. */
	public void onScanFinished() {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_RESULTS_UPDATED"));
	}

	/** A remediation ended: the after-scan screens read the results again. */
	public void onRemediationResult() {
		onScanFinished();
	}

	// The vmsp health scan service clears the scan's state flags once it ended.
	private volatile boolean scanRunning;
	private volatile boolean scanQueued;
	private volatile boolean scanCancelled;

	public void setScanRunning(boolean running) {
		scanRunning = running;
	}

	public void setScanQueued(boolean queued) {
		scanQueued = queued;
	}

	public void setScanCancelled(boolean cancelled) {
		scanCancelled = cancelled;
	}
}
