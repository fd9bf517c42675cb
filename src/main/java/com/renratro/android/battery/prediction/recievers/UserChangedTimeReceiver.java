package com.renratro.android.battery.prediction.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.renratro.android.battery.prediction.BatteryPredictionManager;
import com.renratro.android.battery.prediction.model.BatteryPredictionData;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Receiver to update the Battery status when the user changed the time manual
 */
public class UserChangedTimeReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(UserChangedTimeReceiver.class);

    @Override public void onReceive(Context context, Intent intent) {

        try {
            // Only react when automatic time is disabled, i.e. the user set the time manually
            int autoSetTime = Settings.System.getInt(context.getContentResolver(),
                                                     Settings.Global.AUTO_TIME);
            // Any non-zero value means automatic time is on, so nothing is updated.
            if (autoSetTime == 0) {
                // A builder object with no fields set is passed on every manual time change.
                BatteryPredictionManager.getInstance(context)
                        .update(BatteryPredictionData.Builder().create());
            }
        } catch (Settings.SettingNotFoundException e) {
            // getInt without a default throws when the setting is missing, so the update is
            // skipped and only a warning is logged.
            log.warn("Setting android.provider.Settings.Global.AUTO_TIME is not available.");
        }
    }
}
