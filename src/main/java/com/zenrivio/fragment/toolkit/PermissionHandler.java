/*
 * Tracks two flags for a PermissionHost: whether one of its listed runtime permissions is not
 * granted, and whether a special access it needs is missing. checkPermissions recomputes both
 * through the host's activity. handleActivityResult rechecks and calls onPermissionsGranted when
 * something was missing and now nothing is. After release drops the host, checks do nothing.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.utils.PermissionHost;
import com.zenrivio.utils.PermissionUtils;

/**
 * Keeps whether the host's feature lacks a runtime permission or a special access (system
 * settings, drawing over apps, usage access), and tells the host once all are granted on its
 * return from a permission screen.
 */
public class PermissionHandler {
    private PermissionHost mHost;
    private boolean mMissingPermission;
    private boolean mNeedsAccess;

    public PermissionHandler(PermissionHost host) {
        mHost = host;
    }

    public void checkPermissions() {
        Context context = getContext();
        if (context == null) {
            // Without an activity, the flags keep their last values.
            return;
        }
        String[] permissions = mHost.getPermissions();
        // A null permission list counts as no missing permission.
        mMissingPermission = null != permissions && !PermissionUtils.hasPermissions(context, permissions);
        mNeedsAccess = (mHost.needWriteSystemSettings() && !PermissionUtils.canWriteSettings(context))
                || (mHost.needDrawOverApps() && !PermissionUtils.canDrawOverlays(context))
                || (mHost.needUsagePermission() && !PermissionUtils.hasUsageAccess(context));
    }

    boolean isPermissionMissing() {
        return mMissingPermission;
    }

    boolean needsAccess() {
        return mNeedsAccess;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This value is taken before the recheck, so the callback fires only on a change from
        // missing to granted. If access was missing and RESULT_OK arrives with everything granted,
        // the callback fires; if nothing was missing before, it does not.
        boolean wasMissing = mMissingPermission || mNeedsAccess;
        checkPermissions();
        if (mHost != null && wasMissing && resultCode == Activity.RESULT_OK
                && !mMissingPermission && !mNeedsAccess) {
            mHost.onPermissionsGranted();
        }
    }

    public void release() {
        mHost = null;
    }

    private Context getContext() {
        return null == mHost ? null : mHost.getHostFragment().getActivity();
    }
}
