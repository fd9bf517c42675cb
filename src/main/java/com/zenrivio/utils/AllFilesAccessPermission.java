package com.zenrivio.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The all-files access permission ("AllFilesAccess"), which is granted in the system's settings
 * rather than by a runtime prompt.
 */
public class AllFilesAccessPermission {
    private final PermissionHelper mHelper;

    public AllFilesAccessPermission(PermissionHelper helper) {
        mHelper = helper;
    }

    public boolean isGranted() {
        return mHelper.hasAllFilesAccess();
    }

    public boolean shouldRequest() {
        return mHelper.needsAllFilesAccess() && !mHelper.hasAllFilesAccess();
    }

    /** Opens the system's page that grants it to this app. */
    public void request(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public boolean hasAllFilesAccess() {
        return isGranted();
    }

    /** The access is asked for and not granted yet: the user is still on the system's page. */
    public boolean isRequestPending() {
        return shouldRequest();
    }
}
