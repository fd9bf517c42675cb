package com.ixsarix.merge;

import android.content.Context;

import com.ixsarix.dataStorage.DataStorage;

/**
 * Joining this device's account to another: the flow starts, and its start is kept.
 */
public class MergeManager {
	private static MergeManager sInstance;
	private final Context context;

	private MergeManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized MergeManager getInstance(Context context) {
		if (sInstance == null || sInstance.context != context.getApplicationContext()) {
			sInstance = new MergeManager(context);
		}
		return sInstance;
	}

	public void startMerge() {
		DataStorage.getInstance(context).putLong("merge_started", System.currentTimeMillis());
	}
}
