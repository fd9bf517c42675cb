package com.zenrivio.AppPrivacy.cloudscan;

import com.zenrivio.cloudscan.mc20.AppReputation;

/** The privacy cloud scan as its listeners see it. */
public final class CloudScanner {
    private CloudScanner() {
    }

    /** Hears each app a privacy scan rates (current of total) and the scan's end. */
    public interface CloudScanListener {
        void onReputationReceived(AppReputation reputation, int current, int total);

        void onFinish(int status, CloudScanResult result);
    }
}
