package com.zenrivio.AppPrivacy.cloudscan;

/** One privacy scan as stored: its counts so far. */
public class CloudScanInfo {
    private final CloudScanStats stats;

    public CloudScanInfo(CloudScanStats stats) {
        this.stats = stats;
    }

    public CloudScanStats getStats() {
        return stats;
    }
}
