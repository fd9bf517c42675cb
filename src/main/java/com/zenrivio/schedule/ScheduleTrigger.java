package com.zenrivio.schedule;

import java.io.Serializable;

/**
 * When a schedule is due.
 */
public interface ScheduleTrigger extends Serializable {
    /**
     * @param base the last firing time, or the time the schedule was set if it never fired
     * @return the next due time (milliseconds of the wall clock)
     */
    long getNextTime(long base);
}
