package com.zenrivio.utils;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.fragment.toolkit.PermissionHandler;

/**
 * A fragment whose feature needs runtime permissions or special access, with the handler that
 * checks them for it.
 */
public interface PermissionHost {
    PermissionHandler getPermissionHandler();

    String[] getPermissions();

    boolean needWriteSystemSettings();

    boolean needDrawOverApps();

    boolean needUsagePermission();

    void onPermissionsGranted();

    BaseFragment getHostFragment();
}
