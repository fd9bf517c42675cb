package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class RemoteConfigFetchReminder implements ScheduleReminder {

    @Override
    public void onRemind(Context c, int alarmId, ReminderCallback data) {
        // Completes the reminder right away without doing any work of its own.
        data.complete();
    }

}
