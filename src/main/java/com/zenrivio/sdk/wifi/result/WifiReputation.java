package com.zenrivio.sdk.wifi.result;

import com.zenrivio.sdk.wifi.content.ScanObject;

import java.util.List;

/**
 * The risks found on one scanned object; empty when it is safe.
 */
public interface WifiReputation {
    ScanObject getScanObject();

    List<WifiRisk> getRisks();
}
