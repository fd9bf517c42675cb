package com.renratro.android.locate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.locate.service.LocationService;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

public class SendLocationOnBatteryLevelLowReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // All four conditions must hold. The action is battery-low, the setting is enabled, a
        // LocationService class is registered, and the config flag is not true (it defaults to
        // false when absent).
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction()) && LocateSettings.getInstance(context).isSendLocationOnLowBattery()
                && ServiceLocator.getInstance().getServiceClass(LocationService.class) != null
                && true != ConfigurationManager.getInstance().get("DisableGlobalLocationSyncServices", Boolean.class, false)) {
            // The counter is only incremented when the service is actually started.
            ActionCounter.increment(context, Actions.LOCATION_COUNTER, 1);
            Intent lintent = new Intent(context, ServiceLocator.getInstance().getServiceClass(LocationService.class));
            lintent.putExtra("com.renratro.android.extra.battery.level.invoked", true);
            context.startService(lintent);
        }
    }
}
