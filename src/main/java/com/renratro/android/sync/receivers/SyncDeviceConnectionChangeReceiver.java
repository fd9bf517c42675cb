/*
 * On any broadcast, starts StartSyncService when auto sync is enabled and no sync is running; the
 * action is not checked, and network, battery and pending work are left to StartSyncService.
 */
package com.renratro.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.sync.service.StartSyncService;
import com.renratro.android.sync.util.SyncConfig;
import com.renratro.android.sync.util.SyncStatus2;

public class SyncDeviceConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SyncConfig.getInstance().isAutoSyncEnabled()
				&& !SyncStatus2.isSyncRunning(context)) {
			Intent startSyncIntent = new Intent(context, StartSyncService.class);
			context.startService(startSyncIntent);
		}
	}
}
