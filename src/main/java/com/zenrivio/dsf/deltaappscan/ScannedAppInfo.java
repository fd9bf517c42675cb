package com.zenrivio.dsf.deltaappscan;

import com.zenrivio.mcs.McsScanBase;

/**
 * The record of an app scan: the APK it was made for (package, size, modification time, signature
 * version) and the result found.
 */
public class ScannedAppInfo {
    public final String pkgName;
    public final long apkSize;
    public final long apkModified;
    public final String datVersion;
    public McsScanBase.Detection[] detection;
    public long subItems;
    public String appHash;

    public ScannedAppInfo(String pkgName, long apkSize, long apkModified, String datVersion) {
        this.pkgName = pkgName;
        this.apkSize = apkSize;
        this.apkModified = apkModified;
        this.datVersion = datVersion;
    }
}
