package com.zenrivio.utils;

import android.os.Build;
import android.os.Environment;

/**
 * The platform's answers on the all-files access permission.
 */
public class PermissionHelper {
    /** From Android 11 on, files outside the app's own need all-files access. */
    public boolean needsAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public boolean hasAllFilesAccess() {
        return !needsAllFilesAccess() || Environment.isExternalStorageManager();
    }
}
