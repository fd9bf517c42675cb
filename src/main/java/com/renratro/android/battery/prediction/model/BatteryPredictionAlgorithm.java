package com.renratro.android.battery.prediction.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The battery prediction algorithms, each with its priority (lower goes first).
 */
public enum BatteryPredictionAlgorithm {
    DRAIN(0);

    final int priority;

    BatteryPredictionAlgorithm(int priority) {
        this.priority = priority;
    }

    /** The algorithms by priority. */
    public static List<BatteryPredictionAlgorithm> sortedValues() {
        List<BatteryPredictionAlgorithm> values = new ArrayList<BatteryPredictionAlgorithm>();
        Collections.addAll(values, values());
        Collections.sort(values, new AlgorithmPriorityComparator());
        return values;
    }
}
