package com.zenrivio.AppPrivacy.cloudscan.listener;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanner;

/** A privacy scan listener that also hears the scan start. */
public interface CloudScanListener extends CloudScanner.CloudScanListener {
    void onStart();
}
