/*
 * A running scan that can be cancelled and asked whether it was cancelled.
 */
package com.zenrivio.sdk.wifi;

public interface WifiScanTask {
    void cancel();

    boolean isCanceled();
}
