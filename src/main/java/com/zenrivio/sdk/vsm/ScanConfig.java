package com.zenrivio.sdk.vsm;

/**
 * The options of one scan request, as the scan SDK reads them.
 */
public interface ScanConfig {
    /** Whether cloud results cached from earlier scans may answer this scan. */
    boolean useCloudCache();
}
