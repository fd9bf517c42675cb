package com.zenrivio.AppPrivacy.cloudscan;

/** The counts a full privacy scan has reached: its cloud scan counts, handed to scan listeners. */
public class FullScanStatistics extends CloudScanStats {

    public FullScanStatistics(CloudScanStats stats) {
        super(stats.getHighRiskCount(), stats.getMediumRiskCount(), stats.getLowRiskCount(), stats.getTotalCount());
    }
}
