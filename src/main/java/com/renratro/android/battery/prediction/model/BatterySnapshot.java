/*
 * Records one battery reading: its level, time and state, plus a map of named prediction values
 * attached after construction. Snapshots order by timestamp alone. The drain prediction lives in
 * the map under a fixed key that addPrediction writes and getPrediction reads.
 */
package com.renratro.android.battery.prediction.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A battery "snapshot" that denotes a battery %, a time, a state, and the predictions calculated for that snapshot.
 */
public class BatterySnapshot implements Comparable<BatterySnapshot> {

    private final BatteryPercent batteryPercent;
    private final long timestamp;
    private final BatteryState state;

    /**
     * The field is final but the map is mutable, filled through addPredictions and addPrediction
     * after construction.
     */
    private final Map<String, Long> predictions;


    public BatterySnapshot(BatteryPercent batteryPercent, long timestamp,
                           BatteryState state) {
        // Rewraps the level through the copy constructor, so a null percent becomes zero.
        this.batteryPercent = new BatteryPercent(batteryPercent);
        this.timestamp = timestamp;
        this.state = state;
        this.predictions = new HashMap<String, Long>();
    }


    /**
     * Merges into existing entries, overwriting any key already present; null input is ignored.
     */
    public void addPredictions(Map<String, Long> predictions) {
        if (predictions == null) {
            return;
        }
        this.predictions.putAll(predictions);
    }

    protected void addPrediction(long value) {
        predictions.put("PREDICTED_TIME", value);
    }

    public long getPrediction() {
        Long prediction = predictions.get("PREDICTED_TIME");

        // Returns 0 when nothing was stored under the key.
        return prediction == null ? 0L : prediction;
    }

    public BatteryPercent getBatteryPercent() {
        return batteryPercent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BatteryState getBatteryState() {
        return state;
    }

    public boolean isCharging() {
        // Only the two charging states count; any other state, including null, gives false.
        return BatteryState.CHARGING_AC == state || BatteryState.CHARGING_USB == state;
    }

    public Map<String, Long> getPredictions() {
        return Collections.unmodifiableMap(predictions);
    }

    public int compareTo(BatterySnapshot another) {
        if (another == null) {
            // A null argument sorts after this snapshot; otherwise equal timestamps compare as 0
            // regardless of level or state.
            return -1;
        }

        if (timestamp < another.timestamp) {
            return -1;
        } else if (timestamp == another.timestamp) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        // Uses the default locale's medium date and time style in the local time zone.
        DateFormat date = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                SimpleDateFormat.MEDIUM);
        String formattedDate = date.format(new Date(timestamp));

        return String.format("Percent : %s, timestamp : %s, state : %s",
                batteryPercent, formattedDate, state);
    }
}
