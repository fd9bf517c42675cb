/*
 * Contract for schedules keyed by name, with set, get and delete.
 */
package com.zenrivio.schedule;

public interface ScheduleManager {
    void set(String scheduleName, ScheduleTrigger trigger, ScheduleReminder reminder);

    Schedule get(String scheduleName);

    void delete(String scheduleName);
}
