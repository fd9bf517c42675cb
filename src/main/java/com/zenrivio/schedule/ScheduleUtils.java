package com.zenrivio.schedule;

/** Helpers for schedule times given in seconds of the day. */
public final class ScheduleUtils {
    private ScheduleUtils() {}

    /** Aligns a time in seconds down to its whole minute. */
    public static int align(int seconds) {
        return seconds - seconds % 60;
    }
}
