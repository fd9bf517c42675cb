package com.zenrivio.csp.utils;

/**
 * The CSP scheduler's clock, in whole seconds (task frequencies are in seconds).
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }
}
