package com.renratro.android.verizon.vmsp.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.locate.receiver.SendLocationOnBatteryLevelLowReceiver;
import com.renratro.android.util.util.BatteryUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.ScanService;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Send location on battery low, stops scan service on low battery.
 * 
 */
public class BatteryLevelLowReceiver extends SendLocationOnBatteryLevelLowReceiver {
    private static final Logger logger = LoggerFactory.getLogger(BatteryLevelLowReceiver.class);

    @Override
    public void onReceive(final Context context, Intent intent) {
        /*
         * Only on battery level low, not battery okay {@link
         * Intent.ACTION_BATTERY_OKAY}
         */
        logger.debug("VMS LOW BATTERY : battery low intent called !");
        // A null intent is ignored; only ACTION_BATTERY_LOW does any work.
        if (null != intent && Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {

            // Send the current location to the PSS Security Event Server
            if (SubscriptionUtil.hasLocateFeature(context) && SubscriptionUtil.hasLocateFeature(context)
                    && LocateSettings.getInstance(context).isSendLocationOnLowBattery()) {

                if (PermissionHandler.getInstance(context).hasPermission(
                        PermissionHandler.PermissionList.PERMISSION_LOCATION)) {
                    // The base receiver sends the location only when the locate feature, the low
                    // battery setting and location permission are all present.
                    super.onReceive(context, intent);
                }
            }
            // Update the current battery level in prefs
            LowBatteryRunnable lowBatteryRunnable = new LowBatteryRunnable(this, context);
            // The battery level is read and stored on a separate thread, not the receiver's
            // thread.
            new Thread(lowBatteryRunnable).start();

            // Stop the regular scan services
            ScanService.sendLowBatteryStop(context);

        }
    }

    /**
     * Raises the stored low battery level but never lowers it.
     */
    public void updateBatteryLevel(Context context) {
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);

        // Update battery level when the battery level becomes low
        int prevBatteryLevel = prefs.getLowBatteryLevel();

        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        int batteryLevel = BatteryUtil.getBatteryLevel(context
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));

        // only update battery level when it's higher than the stored low value
        if (batteryLevel > prevBatteryLevel) {
            prefs.setLowBatteryLevel(batteryLevel);
        }
    }

}
