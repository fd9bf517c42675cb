package com.renratro.android.battery.prediction.algorithm;

import com.renratro.android.battery.prediction.model.BatteryPredictionData;

/**
 * Predicts from the battery snapshots how long the battery lasts.
 */
public interface PredictionAlgorithm {

    void analyze(BatteryPredictionData data);

    /** Milliseconds left until the battery is empty; 0 when it cannot tell. */
    long predict();
}
