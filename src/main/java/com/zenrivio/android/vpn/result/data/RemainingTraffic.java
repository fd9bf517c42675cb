package com.zenrivio.android.vpn.result.data;

/**
 * The plan's use: bytes used, and the limit (0 when unlimited).
 */
public class RemainingTraffic {
    private final TrafficStats trafficStats;
    private final long limitBytes;

    public RemainingTraffic(TrafficStats trafficStats, long limitBytes) {
        this.trafficStats = trafficStats;
        this.limitBytes = limitBytes;
    }

    public TrafficStats getTrafficStats() {
        return trafficStats;
    }

    public long getLimitBytes() {
        return limitBytes;
    }
}
