package com.zenrivio.sdk.vsm;

import com.zenrivio.sdk.vsm.content.ScanSource;

/**
 * The live state of one device scan.
 */
public interface ScanState {
    long getElapsedTime();

    long getItemsScanned();

    /** 0 to 1. */
    float getProgress();

    ScanSource getScanningItem();

    int getStatus();

    long getSubItemsScanned();
}
