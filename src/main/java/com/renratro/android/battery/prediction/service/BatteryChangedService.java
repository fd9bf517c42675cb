package com.renratro.android.battery.prediction.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.battery.prediction.BatteryIntents;
import com.renratro.android.battery.prediction.BatteryPredictionRepository;
import com.renratro.android.battery.prediction.state.BatteryStateReader;
import com.renratro.android.battery.prediction.model.BatteryPercent;
import com.renratro.android.battery.prediction.model.BatteryPredictionData;
import com.renratro.android.battery.prediction.model.BatterySnapshot;
import com.renratro.android.battery.prediction.model.BatteryState;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.psscore.utils.ConfigurationManager;

import java.math.BigDecimal;
import java.util.Collection;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This service will generate battery snapshot and put it into the battery prediction repository.
 * Snapshot interval is read from the configuration parameter CollectBatteryStatusItemInterval
 */
public class BatteryChangedService extends IntentService {

    private static final Logger logger = LoggerFactory.getLogger(BatteryChangedService.class);

    public BatteryChangedService() {
        super(BatteryChangedService.class.getSimpleName());
    }

    /**
     * Gets the current battery status, and compares it to the previous one. If the battery state
     * or the battery percentage has changed, or there is no previous one, we store it.
     *
     * @param intent Intent passed in for this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = this.getApplicationContext();

        //Check if battery changed service enabled in the configuration
        if (!ConfigurationManager.getInstance()
                .get("BatteryChangedService_enabled", Boolean.class, false)) {

            AlarmScheduler.schedule(context, new Intent(Actions.SNAPSHOT_ACTION, null, context,
                    BatteryChangedService.class));
        } else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryIntent = context.registerReceiver(null, filter);

            if (snapshotIfChanged(context, batteryIntent)) {
                logger.info("SNAPSHOT GENERATED becuase level or state is changed");
                broadcastCheckComplete();
            }
            scheduleAlarm(context);
        }

    }

    /**
     * Check if battery state or level has changed and store a new snapshot if so.
     *
     * @return true if a new snapshot was stored
     */
    private boolean snapshotIfChanged(Context context, Intent batteryIntent) {
        long currentTime = System.currentTimeMillis();

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // This is the percent as a fraction (that is, 0.95 for 95%).
        BigDecimal bigDecimalPercent = new BigDecimal(level)
                .divide(new BigDecimal(100));
        BatteryPercent batteryPercent = new BatteryPercent(bigDecimalPercent);
        BatteryState state = BatteryStateReader.read(batteryIntent);
        BatteryPredictionRepository repository = BatteryPredictionRepository.get(context);
        BatteryPredictionData data = repository.getData();
        Collection<BatterySnapshot> previousBatterySnapshots = data.getSnapshots();

        boolean changed = true;

        if (previousBatterySnapshots.size() > 0) {
            BatterySnapshot lastSnapshot = data.getLastSnapshot();
            boolean stateChanged =
                    !state.equals(lastSnapshot.getBatteryState()); //was in FULL state and now charger unplugged
            changed = !batteryPercent.equals(lastSnapshot.getBatteryPercent()) || stateChanged;
        }

        if (changed) {
            BatteryPredictionData.Builder predictionDataBuilder = BatteryPredictionData.Builder();
            predictionDataBuilder.addSnapshots(data);

            // add snapshot to prediction data. Snapshot object already has prediction data
            predictionDataBuilder.addSnapshot(batteryPercent, currentTime, state);

            data = predictionDataBuilder.create();

            repository.save(data);

            context.sendBroadcast(new Intent(BatteryIntents.GENERATE_SNAPSHOT_COMPLETE
                    .toString()));
        }

        return changed;
    }


    private void broadcastCheckComplete() {
        Context context = this.getApplicationContext();
        Intent intent = new Intent(BatteryIntents.BATTERY_CHECK_COMPLETE.toString());
        context.sendBroadcast(intent);
    }

    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(Actions.SNAPSHOT_ACTION, null, context, BatteryChangedService.class);
        boolean alarmUp = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;

        if (alarmUp) {
            logger.info("Battery snapshot alarm already set");
        } else {
            long when = System.currentTimeMillis();
            long interval = ConfigurationManager.getInstance()
                    .get("CollectBatteryStatusItemInterval",
                            Integer.class, 300000);
            PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, when + interval, interval, sender);

            logger.info("Setting up battery snapshot alarm for " + interval / 1000 + "s");
        }
    }
}
