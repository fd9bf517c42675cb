package com.zenrivio.csp.common.scheduler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The time (in seconds) each scheduled task last ran, kept by task name across restarts.
 */
public class LastRunTimeStore {
    private final SharedPreferences prefs;

    public LastRunTimeStore(Context context) {
        prefs = context.getSharedPreferences("csp_task_last_run", Context.MODE_PRIVATE);
    }

    public HashMap<String, Long> getLastRunTimes() {
        HashMap<String, Long> times = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof Long) {
                times.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        return times;
    }

    public void setLastRunTime(String taskName, long time) {
        prefs.edit().putLong(taskName, time).apply();
    }
}
