package com.zenrivio.utils;

import android.os.Build;
import android.os.Environment;

/**
 * The platform's answers on the all-files access and the other permissions it asks for.
 */
public class PermissionHelper {
    /** From Android 11 on, files outside the app's own need all-files access. */
    public boolean needsAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public boolean hasAllFilesAccess() {
        return !needsAllFilesAccess() || Environment.isExternalStorageManager();
    }

    /** From Android 8.1 on, the name of the connected Wi-Fi needs a location permission. */
    public boolean isLocationPermissionNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /** The app in front is found through the accessibility service on every supported release. */
    public boolean isAccessibilityPermissionNeeded() {
        return true;
    }
}
