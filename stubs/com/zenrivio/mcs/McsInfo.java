// Stand-in for the native scan engine's version information.
package com.zenrivio.mcs;

public class McsInfo {
    private final String mcsVer;
    private final McsScannerInfo[] scanners;

    public McsInfo(String mcsVer, McsScannerInfo[] scanners) {
        this.mcsVer = mcsVer;
        this.scanners = scanners;
    }

    public String getMcsVer() {
        return mcsVer;
    }

    /** The signature versions of the local scanners (UV.ML), or "" with none loaded. */
    public String getUnifiedVer() {
        StringBuilder sb = new StringBuilder();
        for (int id = 2; id <= 3; id++) {
            String v = scanners[id].getDatabaseVersion();
            sb.append(sb.length() > 0 ? "." : "").append(v == null || v.isEmpty() ? "0" : v);
        }
        return sb.toString();
    }

    /** Indexed by scanner id (1 TR, 2 UV, 3 ML, 4 MC, 5 CAVE). */
    public McsScannerInfo[] getScannerInfo() {
        return scanners;
    }
}
