package com.renratro.android.pss.report.battery.sampling;

import android.app.IntentService;
import android.content.Intent;
import android.os.BatteryManager;

import com.renratro.android.pss.report.battery.sampling.stats.BatteryStatusItem;

import java.util.Date;

/**
 * Service that takes battery status broadcasts and feeds them
 * to {@link BatteryStatusRecorder}
 */
public class BatterySamplesAggregatorService extends IntentService {

    public BatterySamplesAggregatorService() {
        super(BatterySamplesAggregatorService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BatteryStatusItem batteryStatus = buildBatteryStatus(intent);
        // A new recorder is made per intent; IntentService handles intents one at a time on a
        // worker thread.
        BatteryStatusRecorder batteryHealthRecorder = new BatteryStatusRecorder(this);

        batteryHealthRecorder.record(batteryStatus);
    }

    private BatteryStatusItem buildBatteryStatus(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        BatteryStatusItem status = new BatteryStatusItem();
        // This is the time the intent is handled, not the time the battery was read.
        status.Time = new Date();
        // Scaled to a percentage and truncated: level 45 of scale 50 gives 90.
        status.BatteryLevel = (int) ((((double) level / (double) maxLevel)) * 100);
        status.BatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        status.BatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        status.BatteryPlugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        status.BatteryTemperatureInDc = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        status.BatteryVoltageInMv = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

        return status;
    }

}
