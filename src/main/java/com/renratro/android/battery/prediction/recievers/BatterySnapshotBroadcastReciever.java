package com.renratro.android.battery.prediction.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.battery.prediction.service.BatteryChangedService;
import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Starts the battery changed service to generate a snapshot when snapshots are enabled in the
 * application settings and the service is enabled in the configuration.
 */
public class BatterySnapshotBroadcastReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings settings = AppSettings.get(context);

        // snapshot is enabled in the settings and BatteryChangedService is enabled in the configuration
        if (settings.isSnapshotEnabled() && ConfigurationManager.getInstance()
                .get("BatteryChangedService_enabled", Boolean.class, false)) {
            //start service to generate snapshot
            Intent batteryIntent = new Intent(context, BatteryChangedService.class);
            context.startService(batteryIntent);
        }
    }

}
