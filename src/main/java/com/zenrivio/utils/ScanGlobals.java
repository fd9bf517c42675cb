package com.zenrivio.utils;

/**
 * The home scanner's state, shared across its screens: scanState 1 ready, 2 scanning, 6 scan
 * finished, 9 finished clean (ready again); lastState 8 once the threats found were deleted;
 * updateState 10 updating, 11 up to date; aborted: the last scan was stopped.
 */
public final class ScanGlobals {
    public static volatile int scanState = 1;
    public static volatile int lastState = 0;
    public static volatile int updateState = 0;
    public static volatile boolean aborted = false;

    private ScanGlobals() {
    }
}
