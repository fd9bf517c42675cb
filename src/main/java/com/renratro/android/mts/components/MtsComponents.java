package com.renratro.android.mts.components;

import android.content.Context;

import com.renratro.android.mts.activity.BatteryDetailsActivity;
import com.renratro.android.mts.activity.MemoryDetailsActivity;
import com.renratro.android.mts.activity.ScanResultsActivity;
import com.renratro.android.mts.activity.StorageDetailsActivity;
import com.renratro.android.mts.core.ScanManager;
import com.renratro.android.mts.scan.ScanController;
import com.renratro.android.mts.scan.ScanResultModel;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The health scan's shared parts: its progress, its result store and its events. Registers the
 * screens the scan flow resolves through the ServiceLocator, unless another class was put first.
 */
public class MtsComponents {
	private static MtsComponents instance;

	private final Context context;
	/** The package the health scan's current action is about; none until one is named. */
	private volatile String currentPackageName;

	private MtsComponents(Context context) {
		this.context = context.getApplicationContext();
		register(ScanResultsActivity.class);
		register(BatteryDetailsActivity.class);
		register(MemoryDetailsActivity.class);
		register(StorageDetailsActivity.class);
	}

	public static synchronized MtsComponents getInstance(Context context) {
		if (instance == null) {
			instance = new MtsComponents(context);
		}
		return instance;
	}

	private static void register(Class<?> screen) {
		if (ServiceLocator.getInstance().resolve(screen) == null) {
			ServiceLocator.getInstance().register(screen, screen);
		}
	}

	public ScanResultModel getScanProgress() {
		return ScanManager.getInstance(context).getOverallScan();
	}

	public ScanResultProvider getResultStore() {
		return ScanResultProvider.getInstance(context);
	}

	public ScanEvent getScanStartEvent() {
		return new ScanEvent(context, "ACTION_SCAN_STARTED");
	}

	public ScanEvent getScanInProgressEvent() {
		return new ScanEvent(context, "ACTION_SCAN_IN_PROGRESS");
	}

	public ScanController getScanController() {
		return ScanController.getInstance(context);
	}

	public ScanController getRemediationController() {
		return ScanController.getInstance(context);
	}

	public Context getContext() {
		return context;
	}

	/** Sends the queued events (the remediation reports among them) to the server now. */
	public void sync(Runnable whenHandedOn, int flags) {
		getEventUploader().upload();
		if (whenHandedOn != null) {
			whenHandedOn.run();
		}
	}

	public EventUploader getEventUploader() {
		return new EventUploader(context);
	}

	public String getCurrentPackageName() {
		return currentPackageName;
	}
}
