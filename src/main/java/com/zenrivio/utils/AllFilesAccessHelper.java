package com.zenrivio.utils;

import android.os.Build;
import android.os.Environment;

/**
 * Whether the app still needs the all-files access (Android 11 and later).
 */
public class AllFilesAccessHelper {
    private final PermissionHelper permissionHelper;

    public AllFilesAccessHelper(PermissionHelper permissionHelper) {
        this.permissionHelper = permissionHelper;
    }

    public boolean isAccessRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
    }
}
