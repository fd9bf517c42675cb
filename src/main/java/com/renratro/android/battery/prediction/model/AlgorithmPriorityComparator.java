/*
 * Orders prediction algorithms ascending by their priority field, so a lower priority value sorts
 * first.
 */
package com.renratro.android.battery.prediction.model;

import java.util.Comparator;

/**
 * Compares by BatteryPredictionAlgorithm priority value
 */
final class AlgorithmPriorityComparator implements Comparator<BatteryPredictionAlgorithm> {

    public int compare(BatteryPredictionAlgorithm lhs, BatteryPredictionAlgorithm rhs) {
        return lhs.priority - rhs.priority;
    }

}
