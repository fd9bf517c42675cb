package com.zenrivio.AppPrivacy.cloudscan.listener;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.cloudscan.mc20.AppReputation;

/** Hears a privacy scan start, rate each app (current of total) and end. */
public interface CloudScanListener {
    void onStart();

    void onReputationReceived(AppReputation reputation, int current, int total);

    void onFinish(int status, CloudScanResult result);
}
