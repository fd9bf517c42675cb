package com.zenrivio.sdk.vsm;

/**
 * One device scan as its starter holds it.
 */
public interface ScanTask {
    void cancel();

    ScanState getState();
}
