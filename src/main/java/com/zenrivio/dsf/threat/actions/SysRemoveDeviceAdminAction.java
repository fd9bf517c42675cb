/*
 * Variant of the device admin action for when the MANAGE_DEVICE_ADMINS permission is held. Instead
 * of opening settings, it deactivates each active admin of the threat's package directly. It keeps
 * the inherited check that no admin of that package remains.
 */
package com.zenrivio.dsf.threat.actions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Deactivates the device administrator of an infected app directly (needs the system's
 * permission to manage device admins).
 */
public class SysRemoveDeviceAdminAction extends RemoveDeviceAdminAction {

    public SysRemoveDeviceAdminAction(Context context) {
        super(context);
    }

    @Override
    protected boolean canHandle(Threat threat) {
        // Both conditions are needed: the permission allows direct removal, and a non-empty admin
        // list means there is something to remove.
        return getContext().checkCallingOrSelfPermission("android.permission.MANAGE_DEVICE_ADMINS")
                == PackageManager.PERMISSION_GRANTED && !getAdmins(threat).isEmpty();
    }

    @Override
    protected boolean removeThreat(Threat threat) {
        DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (ComponentName admin : getAdmins(threat)) {
            dpm.removeActiveAdmin(admin);
        }
        // Reports success once every removal call has been made. Whether the admins are really
        // gone is left to the inherited isThreatRemoved.
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Sys Remove Device Admin";
    }
}
