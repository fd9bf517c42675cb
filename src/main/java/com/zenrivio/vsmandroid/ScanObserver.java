package com.zenrivio.vsmandroid;

/**
 * Told of the full device scan that ScanController runs.
 */
public interface ScanObserver {
    /** progress: percent done, 0 to 100. */
    void onScanProgress(int progress);

    /** scanname: the scan's type; result: "started" or "failed". */
    void onScanStatus(String scanname, String result);

    void onFullScanFinished();
}
