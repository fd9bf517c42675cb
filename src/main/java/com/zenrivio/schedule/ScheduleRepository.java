/*
 * Stores each ScheduleItem as one string in the "mfe.schedule.items" preferences, keyed by the
 * schedule name. save writes the trigger, reminder, set time, last firing time, retries and task
 * id in that order, using Java serialization and Base64. load reads the fields back in the same
 * order and rebuilds the items, so the two methods must change together. update is a plain save,
 * and each write commits at once.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenrivio.debug.Tracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Keeps the schedules across restarts: each one serialized under its name. Due times are not
 * kept; they are computed again after loading.
 */
final class ScheduleRepository {
    private static final String TAG = "ScheduleRepository";
    private final SharedPreferences mPrefs;

    ScheduleRepository(Context context) {
        mPrefs = context.getSharedPreferences("mfe.schedule.items", Context.MODE_PRIVATE);
    }

    void load(Map<String, ScheduleItem> schedules) {
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                        Base64.decode((String) entry.getValue(), Base64.DEFAULT)));
                ScheduleItem item = new ScheduleItem(entry.getKey(), (ScheduleTrigger) in.readObject(),
                        (ScheduleReminder) in.readObject(), in.readLong(), in.readLong(), in.readInt(), in.readInt());
                in.close();
                schedules.put(item.name, item);
            } catch (Exception e) {
                // The failed entry is only logged and remains in the preferences.
                Tracer.w(TAG, "load " + entry.getKey(), e);
            }
        }
    }

    void save(ScheduleItem item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(item.trigger);
            out.writeObject(item.reminder);
            out.writeLong(item.setTime);
            out.writeLong(item.lastFireTime);
            out.writeInt(item.retries);
            out.writeInt(item.taskId);
            out.close();
            // NO_WRAP keeps the value on one line, and decoding with DEFAULT still reads it.
            mPrefs.edit().putString(item.name, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            Tracer.w(TAG, "save " + item.name, e);
        }
    }

    void update(ScheduleItem item) {
        save(item);
    }

    void delete(String name) {
        mPrefs.edit().remove(name).commit();
    }

    void clear() {
        mPrefs.edit().clear().commit();
    }
}
