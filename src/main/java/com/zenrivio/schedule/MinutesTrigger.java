/*
 * Repeating scheduler trigger whose interval counts whole minutes and whose offset is a second
 * within the minute. It converts both to milliseconds for TimedTrigger, and equality, hashing and
 * text form all work from those converted values.
 */
package com.zenrivio.schedule;

/**
 * A scheduler trigger object for minutes-based timing.
 */
public class MinutesTrigger extends TimedTrigger {
    // Interval is given in minutes; trigger timing is the second within each minute.
    public MinutesTrigger(int intervalMinutes, int triggerTiming) {
        // For example, (15, 90) gives 900000 ms and (90 % 60) * 1000 = 30000 ms. A negative timing
        // keeps its sign, so -5 gives -5000. The long literal makes the multiply long, so large
        // minute counts do not overflow int.
        super(intervalMinutes * 60000L, ((triggerTiming % 60) * 1000L));
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if (other == null || !(other instanceof MinutesTrigger)) {
            return false;
        }

        MinutesTrigger trigger = (MinutesTrigger) other;
        // Triggers built from (15, 30) and (15, 90) are equal, because the offset is reduced
        // modulo 60 before storage.
        return (trigger.mInterval == this.mInterval
                && trigger.mTriggerTiming == this.mTriggerTiming);
    }

    @Override
    public int hashCode() {
        // The long sum is cast to int, dropping high bits. For (15, 30) it is 31 * 900000 + 30000
        // = 27930000.
        return (int) (31 * this.mInterval + this.mTriggerTiming);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("MinutesTrigger { ");

        // Dividing by 60000 turns the stored milliseconds back into minutes for display.
        sb.append("IntervalMinutes = ").append(this.mInterval / 60000L);
        sb.append(", TriggerTiming = ").append(this.getTimingMinute())
            .append(':').append(this.getTimingSecond());

        sb.append(" }");
        return sb.toString();
    }

    @Override
    protected long getUnitMillis() {
        return 60000L;
    }
}
