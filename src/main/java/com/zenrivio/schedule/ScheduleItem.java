/*
 * Mutable state of one schedule: its trigger and reminder, the set and last firing times, the
 * retry count and the due time. The manager calls fire, and then finish or postpone according to
 * the reminder's callback. finish clears the retries and takes the next due time from the trigger;
 * postpone counts a retry and sets the due time from the delay.
 */
package com.zenrivio.schedule;

import android.content.Context;

/**
 * One schedule as the manager keeps it. Times named "clock" are wall-clock milliseconds; dueTime
 * is on the elapsed-realtime clock (wall clock minus the clock offset), Long.MIN_VALUE until
 * computed.
 */
final class ScheduleItem {
    final String name;
    ScheduleTrigger trigger;
    ScheduleReminder reminder;
    final long setTime;
    long lastFireTime;
    int retries;
    final int taskId;
    long dueTime = Long.MIN_VALUE;
    boolean firing;

    ScheduleItem(String name, ScheduleTrigger trigger, ScheduleReminder reminder, long setTime,
            long lastFireTime, int retries, int taskId) {
        this.name = name;
        this.trigger = trigger;
        this.reminder = reminder;
        this.setTime = setTime;
        this.lastFireTime = lastFireTime;
        this.retries = retries;
        this.taskId = taskId;
    }

    /**
     * @return whether the due time changed
     */
    boolean updateDueTime(Context context, long clock, long offset) {
        // Before the first firing, the trigger counts from setTime. For example, with setTime
        // 1000, a trigger that adds 500 and offset 200, due = 1500 - 200 = 1300.
        long base = lastFireTime > 0 ? lastFireTime : setTime;
        long due = trigger.getNextTime(base) - offset;
        boolean changed = due != dueTime;
        dueTime = due;
        return changed;
    }

    void fire(Context context, ScheduleCallback callback) {
        reminder.onFire(context, taskId, callback);
    }

    void finish(Context context, long clock, long offset, long firingTime) {
        firing = false;
        retries = 0;
        lastFireTime = firingTime;
        updateDueTime(context, clock, offset);
    }

    void postpone(Context context, long clock, long offset, long delay) {
        firing = false;
        retries++;
        // Wall clock plus the delay, moved onto the realtime clock; the trigger is not consulted
        // here.
        dueTime = clock + delay - offset;
    }

    Schedule toSchedule(long offset) {
        return new Schedule(name, trigger, reminder, dueTime + offset, lastFireTime);
    }

    @Override
    public String toString() {
        return "ScheduleItem { " + name + ", due " + dueTime + ", last " + lastFireTime + ", retries "
                + retries + ", firing " + firing + ", " + trigger + " }";
    }
}
