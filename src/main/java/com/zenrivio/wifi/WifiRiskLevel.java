/*
 * Three ordered risk levels, each carrying a fixed integer from 0 to 2.
 */
package com.zenrivio.wifi;

public enum WifiRiskLevel {
    low(0), medium(1), high(2);
    private int mIntValue;

    WifiRiskLevel(int value) {
        mIntValue = value;
    }

    public int toInteger() {
        return mIntValue;
    }
}
