package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Sends the device location when the low-battery broadcast arrives, but only if every local and
 * server-side switch allows it.
 */
public class BatteryLevelReceiver extends BaseReceiver
{
    private int triggerCount = 1;
    DataStorage dataStore;

    @Override
    protected void handleBroadcast(Context context, Intent intent)
    {
        if (intent != null && intent.getAction() != null)
        {
            final Context appContext = context.getApplicationContext();
            dataStore = DataStorage.getInstance(appContext.getApplicationContext());
            if(Logger.isLoggable("BatteryLevelReceiver" , Log.DEBUG)){
                Logger.debug("BatteryLevelReceiver", "Battery critical event has been triggered: " + intent.toString());
                Logger.debug("BatteryLevelReceiver", "Loc on low battery: " + dataStore.isLocationOnLowBattery());
                Logger.debug("BatteryLevelReceiver", "First trigger: " + dataStore.isFirstTrigger());
            }
            boolean sosOnSms = ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.LOCATION_SOS_ON_SMS);
            Logger.debug("BatteryLevelReceiver" , "sos on sms is " + sosOnSms);
            // All five checks must pass. Without a network, sending goes ahead only when
            // SOS-on-SMS is configured.
            if (ConfigManager.getInstance(appContext).isLocationOnLowBattery() && dataStore.isBatteryEventEnabled() && (CommonPhoneUtils.isNetworkAvailable(appContext) || sosOnSms) && dataStore.isLocationOnLowBattery() && dataStore.isFirstTrigger()) {
                CommandExecutor.sendLocation(appContext.getApplicationContext(), true, false);
                // Resets the battery-triggered flag once the location has been sent.
                dataStore.setBatteryTriggered(false);
            }
        }

    }

}
