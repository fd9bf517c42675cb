/*
 * Holds a bounded set of battery snapshots and builds new instances through a nested builder. The
 * builder starts from an empty instance. It copies past snapshots from an existing instance,
 * dropping any stamped at or after the current time. It then adds a new snapshot and attaches the
 * drain prediction computed over all snapshots held so far. Callers read snapshots only through an
 * unmodifiable view.
 */
package com.renratro.android.battery.prediction.model;

import com.renratro.android.battery.prediction.algorithm.DrainPredictionAlgorithm;
import com.renratro.android.battery.prediction.algorithm.PredictionAlgorithm;
import com.renratro.android.util.BoundedCollection;
import com.renratro.android.util.factory.ServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class BatteryPredictionData {

    private static final Collection<BatteryPredictionAlgorithm> BATTERY_PREDICTION_ALGORITHMS =
            BatteryPredictionAlgorithm.sortedValues();


    private final Collection<BatterySnapshot> snapshots;

    private BatteryPredictionData() {
        // keeps at most 1000 snapshots
        snapshots = new BoundedCollection<BatterySnapshot>(new HashSet<BatterySnapshot>(), 1000);
    }

    public Collection<BatterySnapshot> getSnapshots() {
        return Collections.unmodifiableCollection(snapshots);
    }

    public int getNumberOfSnapshots() {
        return snapshots.size();
    }

    public BatterySnapshot getLastSnapshot() {
        if (snapshots.isEmpty()) {
            return null;
        }
        // Copies the snapshots into a list and returns the final element in the backing
        // collection's iteration order.
        List<BatterySnapshot> list = new ArrayList<BatterySnapshot>(snapshots);
        return list.get(list.size() - 1);
    }

    public BatterySnapshot getFirstSnapshot() {
        // Returns the element that comes first in iteration order, or null when there are no
        // snapshots.
        return snapshots.isEmpty() ? null : snapshots.iterator().next();
    }

    /**
     * Static factory that does the same as new Builder().
     */
    public static final Builder Builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The instance being filled; create returns this same object, so any builder calls made
         * after create still change it.
         */
        private BatteryPredictionData data;

        public Builder() {
            data = new BatteryPredictionData();
        }

        public Builder addSnapshots(BatteryPredictionData predictionData) {
            // Only snapshots from the given data that pass the time filter are copied; the source
            // data itself is left unchanged.
            Collection<BatterySnapshot> cleanedSnapshots = cleanSnapshots(predictionData.snapshots);

            data.snapshots.addAll(cleanedSnapshots);
            return this;
        }

        public Builder addSnapshot(BatteryPercent batteryPercent, long timeStamp,
                                   final BatteryState batteryState) {

            BatterySnapshot snapshot = new BatterySnapshot(batteryPercent, timeStamp, batteryState);

            // The snapshot is added before analyze runs, so the drain prediction covers the new
            // reading; the predicted time is then stored on that same snapshot.
            data.snapshots.add(snapshot);

            // DrainPredictionAlgorithm prediction
            PredictionAlgorithm drainPredictionAlgorithm = ServiceFactory.getInstance()
                    .get(PredictionAlgorithm.class, DrainPredictionAlgorithm.class);

            drainPredictionAlgorithm.analyze(data);
            long predictionTime = drainPredictionAlgorithm.predict();
            snapshot.addPrediction(predictionTime);

            return this;
        }

        public BatteryPredictionData create() {
            return data;
        }

        /**
         * Clean up any snapshots that were "taken" in the future.
         */
        private Collection<BatterySnapshot> cleanSnapshots(Collection<BatterySnapshot> snapshots) {
            // The check is strictly less than, so a snapshot whose timestamp equals now is dropped
            // along with those ahead of the clock.
            long now = System.currentTimeMillis();

            Collection<BatterySnapshot> cleaned = new ArrayList<BatterySnapshot>();
            for (BatterySnapshot snapshot : snapshots) {
                if (snapshot.getTimestamp() < now) {
                    cleaned.add(snapshot);
                }
            }
            return cleaned;
        }
    }
}
