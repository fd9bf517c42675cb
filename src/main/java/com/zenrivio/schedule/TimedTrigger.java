package com.zenrivio.schedule;

import java.util.TimeZone;

/**
 * Due one interval after the base time; a timing above 0 moves that to the given offset within
 * the trigger's unit (local time).
 */
public abstract class TimedTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 1L;

    protected final long mInterval;
    protected final long mTriggerTiming;

    public TimedTrigger(long interval, long triggerTiming) {
        mInterval = interval;
        mTriggerTiming = triggerTiming;
    }

    protected abstract long getUnitMillis();

    public int getTimingMinute() {
        return (int) ((mTriggerTiming / 60000L) % 60);
    }

    public int getTimingSecond() {
        return (int) ((mTriggerTiming / 1000L) % 60);
    }

    @Override
    public long getNextTime(long base) {
        long next = base + mInterval;
        long unit = getUnitMillis();
        if (mTriggerTiming > 0 && unit > 0) {
            long local = next + TimeZone.getDefault().getOffset(next);
            next = next - (local % unit) + mTriggerTiming;
        }
        return next;
    }
}
