package com.zenrivio.sdk.vsm;

import com.zenrivio.sdk.vsm.content.ScanSource;

import java.util.List;

/**
 * Told of one device scan: its start, each item's result, its final status and its threats.
 */
public interface ScanObserver {
    void onStarted();

    /** status: the scan's final status (4, 5 or 6). */
    void onCompleted(int status);

    /** results: one result per threat found; null when none was found. */
    void onCompleted(List<ScanResult> results);

    void onScanned(ScanSource source, ScanResult result);
}
