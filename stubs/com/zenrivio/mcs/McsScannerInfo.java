// Stand-in for the native scan engine's per-scanner information (id, name, signature version).
package com.zenrivio.mcs;

public class McsScannerInfo {
    private final int scannerId;
    private final String name;
    private final String databaseVersion;

    public McsScannerInfo(int scannerId, String name, String databaseVersion) {
        this.scannerId = scannerId;
        this.name = name;
        this.databaseVersion = databaseVersion;
    }

    public int getScannerID() {
        return scannerId;
    }

    public String getName() {
        return name;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }
}
