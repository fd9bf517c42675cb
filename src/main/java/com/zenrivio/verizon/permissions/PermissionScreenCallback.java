package com.zenrivio.verizon.permissions;

import android.content.Intent;

/**
 * The screen that hosts the permission fragments and hears how the user answered.
 */
public interface PermissionScreenCallback {
    void onPermissionsAllowed();

    void onPermissionsDenied();

    void onCustomActivityResult(int requestCode, int resultCode, Intent data);
}
