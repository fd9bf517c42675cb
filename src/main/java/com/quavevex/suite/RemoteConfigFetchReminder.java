/*
 * A schedule reminder whose onFire does no work except report completion by calling onFinish on
 * the callback straight away.
 */
package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class RemoteConfigFetchReminder implements ScheduleReminder {

    @Override
    public void onFire(Context c, int alarmId, ScheduleCallback data) {
        data.onFinish();
    }

}
