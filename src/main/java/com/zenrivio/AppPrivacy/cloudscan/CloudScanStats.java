package com.zenrivio.AppPrivacy.cloudscan;

/** The counts of one privacy scan: apps rated high, medium and low risk, and apps to scan. */
public class CloudScanStats {
    private final int high, medium, low, total;

    public CloudScanStats(int high, int medium, int low, int total) {
        this.high = high;
        this.medium = medium;
        this.low = low;
        this.total = total;
    }

    public int getHighRiskCount() {
        return high;
    }

    public int getMediumRiskCount() {
        return medium;
    }

    public int getLowRiskCount() {
        return low;
    }

    public int getTotalCount() {
        return total;
    }
}
