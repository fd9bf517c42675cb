package com.zenrivio.wifi;

/**
 * The type of risk
 */
public enum WifiRiskType {
    /**
     * Arp spoofing
     */
    arp_spoofing(0),
    /**
     * Open Wifi
     */
    open_wifi(1),
    /**
     * SSL Strip
     */
    ssl_strip(2),
    ssl_split(3),
    /**
     * Other type of risks
     */
    others(-1),
    /**
     * Undefined type
     */
    undefined(-2);

    /**
     * Concrete risk types use 0 to 3. The others and undefined types use the negative values -1
     * and -2.
     */
    private int mValue;

    WifiRiskType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
