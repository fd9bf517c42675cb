/*
 * Handles an app threat whose package still has active device administrator components. It finds
 * those components by matching the threat's target package and sends the user to the system's
 * device administrators screen to deactivate them. The threat counts as removed once no active
 * admin of that package remains, and isDestructive reports false because the app itself stays
 * installed.
 */
package com.zenrivio.dsf.threat.actions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.ArrayList;
import java.util.List;

/**
 * An infected app that is a device administrator cannot be uninstalled: this action takes the
 * user to the device administrators screen to deactivate it first.
 */
public class RemoveDeviceAdminAction extends BaseThreatAction {

    public RemoveDeviceAdminAction(Context context) {
        super(context);
    }

    /**
     * Collects every active admin component whose package equals the threat's target. An
     * unavailable policy service or no active admins gives an empty list, never null.
     */
    protected List<ComponentName> getAdmins(Threat threat) {
        List<ComponentName> result = new ArrayList<ComponentName>();
        DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName c : admins) {
                if (c.getPackageName().equals(threat.getTarget())) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    @Override
    protected boolean canHandle(Threat threat) {
        // Offered only when at least one admin of the package is active, since otherwise the
        // screen would have nothing to deactivate.
        return canStartActivity() && !getAdmins(threat).isEmpty();
    }

    @Override
    protected boolean isThreatRemoved(Threat threat) {
        return getAdmins(threat).isEmpty();
    }

    @Override
    protected boolean removeThreat(Threat threat) {
        // Opens the settings app's admin list by its explicit component name. Whether the admins
        // were actually deactivated is learned only later, through isThreatRemoved.
        return startActivityForResult(new Intent().setComponent(new ComponentName("com.android.settings",
                "com.android.settings.DeviceAdminSettings")));
    }

    @Override
    public String getActionType() {
        // A plain string type, not taken from ActionType, which the subclass below also inherits.
        return "remove_device_admin";
    }

    @Override
    public boolean isDestructive() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return "Remove Device Admin";
    }
}
