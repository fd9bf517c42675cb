package com.zenrivio.utils;

/**
 * The runtime permissions a feature needs, and the feature asking for them.
 */
public interface PermissionsChecker {
    String[] getPermissions();

    String getTrigger();
}
