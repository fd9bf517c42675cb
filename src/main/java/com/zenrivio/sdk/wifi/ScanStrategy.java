package com.zenrivio.sdk.wifi;

/**
 * Chooses how a scan task runs.
 */
public interface ScanStrategy {
    int getStrategy(WifiScanTask task);
}
