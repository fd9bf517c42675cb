/*
 * Keeps the battery prediction data as one JSON string under a single preferences key, converted
 * by one shared Gson instance. getData parses that string and passes the result to a new builder.
 * save overwrites the whole string, so each save must carry the full data set.
 */
package com.renratro.android.battery.prediction;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renratro.android.battery.prediction.model.BatteryPercent;
import com.renratro.android.battery.prediction.model.BatteryPredictionData;
import com.renratro.android.battery.prediction.model.serializer.BatteryPercentSerializer;

/**
 * Keeps the battery prediction data (its snapshots and their predictions) in the shared
 * preferences, as JSON.
 */
public class BatteryPredictionRepository {

    private static final String KEY = "battery_prediction_data";
    /**
     * BatteryPercent values go through BatteryPercentSerializer, so reads and writes both need
     * this same instance.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BatteryPercent.class, new BatteryPercentSerializer()).create();
    private final SharedPreferences prefs;

    private BatteryPredictionRepository(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("battery_prediction", Context.MODE_PRIVATE);
    }

    public static BatteryPredictionRepository get(Context context) {
        return new BatteryPredictionRepository(context);
    }

    /** The data kept, or none (no snapshots) at first. */
    public BatteryPredictionData getData() {
        String json = prefs.getString(KEY, null);
        BatteryPredictionData.Builder builder = BatteryPredictionData.Builder();
        if (json != null) {
            // The stored JSON is parsed into a data object, and the builder takes it to make the
            // result.
            builder.addSnapshots(GSON.fromJson(json, BatteryPredictionData.class));
        }
        return builder.create();
    }

    public void save(BatteryPredictionData data) {
        // commit writes before returning, unlike apply, so a getData right after sees this data.
        prefs.edit().putString(KEY, GSON.toJson(data)).commit();
    }
}
