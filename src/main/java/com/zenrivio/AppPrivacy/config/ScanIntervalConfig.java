package com.zenrivio.AppPrivacy.config;

/** When the scheduled privacy scan runs: interval (1 daily, 2 weekly), week day 1..7, start time in seconds of the day. */
public class ScanIntervalConfig {
    public final int interval;
    public final int weekDay;
    public final int startTime;

    public ScanIntervalConfig(int interval, int weekDay, int startTime) {
        this.interval = interval;
        this.weekDay = weekDay;
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "interval=" + interval + ", weekDay=" + weekDay + ", startTime=" + startTime;
    }
}
