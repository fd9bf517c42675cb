package com.zenrivio.sdk.vsm;

/**
 * Marks the side of the scan SDK that reports real-time (on-access) scans.
 */
public interface RealTimeScan {
}
