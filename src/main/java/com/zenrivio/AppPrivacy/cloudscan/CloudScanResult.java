package com.zenrivio.AppPrivacy.cloudscan;

/** The end of a privacy scan as its listeners get it: the scan's counts. */
public class CloudScanResult extends CloudScanInfo {
    public CloudScanResult(CloudScanStats stats) {
        super(stats);
    }
}
