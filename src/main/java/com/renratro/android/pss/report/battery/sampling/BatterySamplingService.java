package com.renratro.android.pss.report.battery.sampling;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Service that reads battery status from OS and sends a broadcast intent to process it
 */
public class BatterySamplingService extends IntentService {

    public BatterySamplingService() {
        super(BatterySamplingService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null receiver, the sticky ACTION_BATTERY_CHANGED intent is returned and nothing
        // is registered.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Intent newIntent = new Intent("com.renratro.android.psscore.battery.intent.BatterySample");
        newIntent.putExtras(batteryIntent);
        sendBroadcast(newIntent);
        // This releases the wake lock taken by startWakefulService in the receiver.
        BatterySamplingBroadcastReceiver.completeWakefulIntent(intent);
    }

}
