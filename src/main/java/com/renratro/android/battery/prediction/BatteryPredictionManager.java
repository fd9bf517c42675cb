/*
 * Saves the battery prediction data by handing it to a repository made fresh on each update. Only
 * the application context is kept here.
 */
package com.renratro.android.battery.prediction;

import android.content.Context;

import com.renratro.android.battery.prediction.model.BatteryPredictionData;

/**
 * Replaces the battery prediction data kept for the application.
 */
public class BatteryPredictionManager {

    private final Context context;

    private BatteryPredictionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BatteryPredictionManager getInstance(Context context) {
        return new BatteryPredictionManager(context);
    }

    public void update(BatteryPredictionData data) {
        // The given data replaces everything stored before.
        BatteryPredictionRepository.get(context).save(data);
    }
}
