/*
 * Represents an installed app by its package name, which serves as its id, and looks everything
 * else up in the package manager on each call: the label for display and the APK path as the URI.
 * A package that is not installed yields no info, so the display name falls back to the package
 * name and the URI becomes null. getData returns null because the object is of URI type.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

/**
 * An installed app, scanned by its package name; its URI is the APK path.
 */
public class AppScanObj extends ScanObj {
    private final Context context;
    private final String pkgName;

    public AppScanObj(Context context, String pkgName) {
        super(ContentType.APP.getTypeString());
        // Keeps the application context, so the object can outlive the caller's activity.
        this.context = context.getApplicationContext();
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }

    private ApplicationInfo getApplicationInfo() {
        try {
            return context.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public byte[] getData() {
        return null;
    }

    @Override
    public String getDisplayName() {
        ApplicationInfo info = getApplicationInfo();
        if (info != null) {
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            if (label != null) {
                return label.toString();
            }
        }
        return pkgName;
    }

    @Override
    public String getID() {
        return pkgName;
    }

    @Override
    public DataType getObjType() {
        return DataType.URI;
    }

    @Override
    public String getURI() {
        ApplicationInfo info = getApplicationInfo();
        return info == null ? null : info.sourceDir;
    }
}
