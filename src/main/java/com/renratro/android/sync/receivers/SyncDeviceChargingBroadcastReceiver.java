/*
 * Watches battery and power connection broadcasts and turns them into sync actions. If sync is
 * limited to charging and a sync is running, it broadcasts a charging change so the running sync
 * can react. Otherwise, if the device is charging, auto sync is on and the realtime sync service
 * is running, it starts StartSyncService.
 */
package com.renratro.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.sync.service.RealtimeSyncService;
import com.renratro.android.sync.service.StartSyncService;
import com.renratro.android.sync.util.SyncConfig;
import com.renratro.android.sync.util.SyncStatus2;
import com.renratro.android.util.util.BatteryUtil;
import com.renratro.android.util.util.ServiceUtil;

public class SyncDeviceChargingBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		AppSettings2 settings = AppSettings2.getInstance(context);
		// Stays false for any action other than the two checked below, such as power disconnected.
		boolean deviceCharging = false;
		
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			deviceCharging = BatteryUtil.isCharging(context);
		} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){
			// Power connected is taken as charging without asking BatteryUtil.
			deviceCharging = true;
		}
		
		// Sync is running and depends on charging: let it know about the change
		if (settings.isSyncOnlyWhileCharging() && SyncStatus2.isSyncRunning(context)) {
			// This branch runs whether deviceCharging is true or false, so both plugging in and
			// unplugging notify a running sync. When it runs, the start branch below is skipped.
			context.sendBroadcast(new Intent(Actions.ACTION_SYNC_CHARGING_CHANGED));
		} else if (deviceCharging && SyncConfig.getInstance().isAutoSyncEnabled() && ServiceUtil.isServiceRunning(context, RealtimeSyncService.class)) {
			// Device is charging, so start the sync
			Intent startSyncIntent = new Intent(context, StartSyncService.class);
			context.startService(startSyncIntent);
		}		
	}

}
