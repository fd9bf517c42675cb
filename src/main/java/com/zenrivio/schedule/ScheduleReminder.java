package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

/**
 * The work a schedule runs when it is due; stored with the schedule.
 */
public interface ScheduleReminder extends Serializable {
    void onFire(Context context, int taskId, ScheduleCallback callback);
}
