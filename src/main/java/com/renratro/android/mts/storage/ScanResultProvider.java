package com.renratro.android.mts.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Holds the storage findings of the last scan and tells the after-scan screens when they change.
 */
public class ScanResultProvider {
	private static ScanResultProvider instance;

	private final Context context;
	private ScanResult scanResult = new ScanResult();

	private ScanResultProvider(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ScanResultProvider getInstance(Context context) {
		if (instance == null) {
			instance = new ScanResultProvider(context);
		}
		return instance;
	}

	public synchronized ScanResult getScanResult() {
		return scanResult;
	}

	public synchronized void clear() {
		scanResult = new ScanResult();
	}

	public boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Reads free and total space of the data partition and, when mounted, the external storage. */
	public void scanStorage() {
		ScanResult result = new ScanResult();
		StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
		result.internalFree = internal.getAvailableBytes();
		result.internalTotal = internal.getTotalBytes();
		File external = Environment.getExternalStorageDirectory();
		if (hasExternalStorage() && external != null) {
			StatFs stat = new StatFs(external.getPath());
			result.externalFree = stat.getAvailableBytes();
			result.externalTotal = stat.getTotalBytes();
		}
		synchronized (this) {
			scanResult = result;
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_RESULTS_UPDATED"));
	}

	/** A package's storage could not be asked for. */
	public static class ScanException extends Exception {
		public ScanException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** Asks the package manager for the package's sizes; the observer gets them. */
	public static void requestPackageSize(android.content.pm.PackageManager packageManager, String packageName,
			android.content.pm.IPackageStatsObserver observer) throws ScanException {
		try {
			packageManager.getClass().getMethod("getPackageSizeInfo", String.class,
					android.content.pm.IPackageStatsObserver.class).invoke(packageManager, packageName, observer);
		} catch (Exception e) {
			throw new ScanException("Cannot ask the storage size of " + packageName, e);
		}
	}

	/** The storage a package takes: code, data and cache, internal and external. */
	public static long getStatsSize(android.content.pm.PackageStats stats) {
		return stats.codeSize + stats.dataSize + stats.cacheSize + stats.externalCodeSize + stats.externalDataSize
				+ stats.externalCacheSize + stats.externalMediaSize + stats.externalObbSize;
	}
}
