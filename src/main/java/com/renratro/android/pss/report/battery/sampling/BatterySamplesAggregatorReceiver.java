package com.renratro.android.pss.report.battery.sampling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives intents with battery status data.
 */
public class BatterySamplesAggregatorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(BatterySamplesAggregatorReceiver.class.getSimpleName(), "received intent");
        Intent serviceIntent = new Intent(context, BatterySamplesAggregatorService.class);
        // All battery extras are copied so the service can read level, scale and the other values.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }


}
