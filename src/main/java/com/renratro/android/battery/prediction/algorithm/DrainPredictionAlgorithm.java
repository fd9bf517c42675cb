package com.renratro.android.battery.prediction.algorithm;

import com.renratro.android.battery.prediction.model.BatteryPredictionData;
import com.renratro.android.battery.prediction.model.BatterySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Predicts the time left from the rate at which the battery drained since it was last charging:
 * the percent lost over the time between the first and the last snapshot of that run, carried on
 * to empty. No drain yet (or charging now) gives 0.
 */
public class DrainPredictionAlgorithm implements PredictionAlgorithm {

    private long prediction;

    @Override
    public void analyze(BatteryPredictionData data) {
        prediction = 0L;
        List<BatterySnapshot> discharging = new ArrayList<BatterySnapshot>();
        for (BatterySnapshot snapshot : data.getSnapshots()) {
            if (snapshot.isCharging()) {
                discharging.clear();
            } else {
                discharging.add(snapshot);
            }
        }
        if (discharging.size() < 2 || data.getLastSnapshot().isCharging()) {
            return;
        }
        BatterySnapshot first = discharging.get(0);
        BatterySnapshot last = discharging.get(discharging.size() - 1);
        double drained = first.getBatteryPercent().doubleValue() - last.getBatteryPercent().doubleValue();
        long elapsed = last.getTimestamp() - first.getTimestamp();
        if (drained > 0 && elapsed > 0) {
            prediction = (long) (last.getBatteryPercent().doubleValue() * elapsed / drained);
        }
    }

    @Override
    public long predict() {
        return prediction;
    }
}
