package com.zenrivio.schedule;

/**
 * What a schedule looks like from outside: its name, trigger, reminder, next due and last firing
 * time (wall clock).
 */
public class Schedule {
    public final String name;
    public final ScheduleTrigger trigger;
    public final ScheduleReminder reminder;
    public final long dueTime;
    public final long lastFireTime;

    public Schedule(String name, ScheduleTrigger trigger, ScheduleReminder reminder, long dueTime, long lastFireTime) {
        this.name = name;
        this.trigger = trigger;
        this.reminder = reminder;
        this.dueTime = dueTime;
        this.lastFireTime = lastFireTime;
    }

    @Override
    public String toString() {
        return "Schedule { " + name + ", due " + dueTime + ", last " + lastFireTime + ", " + trigger + " }";
    }
}
