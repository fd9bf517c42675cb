package com.zenrivio.schedule;

/**
 * Due every days days, at offset milliseconds into the day when offset is above 0.
 */
public class DailyTrigger extends TimedTrigger {
    private static final long serialVersionUID = 1L;

    public DailyTrigger(int days, long offset) {
        super(days * 86400000L, offset);
    }

    @Override
    protected long getUnitMillis() {
        return 86400000L;
    }

    @Override
    public String toString() {
        return "DailyTrigger { Days = " + (mInterval / 86400000L) + ", Offset = " + mTriggerTiming + " }";
    }
}
