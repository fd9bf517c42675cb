package com.zenrivio.AppPrivacy.config;

/** When the scheduled privacy scan runs: interval index (1 daily, 2 weekly), week day 1..7, start time in seconds of the day. */
public class ScanIntervalConfig {
    public int intervalIndex;
    public final int weekDay;
    public final int startTime;

    public ScanIntervalConfig(int interval, int weekDay, int startTime) {
        this.intervalIndex = interval;
        this.weekDay = weekDay;
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "interval=" + intervalIndex + ", weekDay=" + weekDay + ", startTime=" + startTime;
    }
}
