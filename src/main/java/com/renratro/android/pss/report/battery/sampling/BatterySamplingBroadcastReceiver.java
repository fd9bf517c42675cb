package com.renratro.android.pss.report.battery.sampling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.renratro.android.util.alarm.AlarmScheduler;

import java.util.Date;

/**
 * Triggers battery sampling by invoking a {@link BatterySamplingService}
 * Unlike a cron job this service can leverage Wake Lock to wait when battery status is read
 */
public class BatterySamplingBroadcastReceiver extends WakefulBroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // The service runs under a wake lock, which BatterySamplingService releases through
        // completeWakefulIntent.
        startWakefulService(context, new Intent(context, BatterySamplingService.class));

        long batteryCollectionInterval = intent.getLongExtra(
                "com.renratro.android.extra.intent.extra.batterycollection.interval", 0);

        // On API 23 and later, this receiver re-arms its own alarm each time it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // reschedule on android Marshmallow+

            // An interval of 0, the default when the extra is missing, skips rescheduling.
            if (batteryCollectionInterval != 0) {
                Intent batterySamplingIntent = new Intent(context,
                        BatterySamplingBroadcastReceiver.class);
                batterySamplingIntent.putExtra(
                        "com.renratro.android.extra.intent.extra.batterycollection.interval",
                        batteryCollectionInterval);
                // FLAG_NO_CREATE returns null when no matching broadcast is pending, so the alarm
                // is scheduled only once. Matching ignores extras.
                PendingIntent existingPendingIntent = PendingIntent.getBroadcast(context, 0,
                        batterySamplingIntent, PendingIntent.FLAG_NO_CREATE);

                if (existingPendingIntent == null) {
                    AlarmScheduler.schedule(context,
                            batterySamplingIntent,
                            new Date().getTime(),
                            batteryCollectionInterval, true);
                }
            }
        }
    }
}
