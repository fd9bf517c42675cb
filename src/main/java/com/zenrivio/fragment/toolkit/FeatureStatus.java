package com.zenrivio.fragment.toolkit;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The state a feature tile shows: licensed, activated, premium, and whether it lacks a
 * permission or a special access.
 */
public class FeatureStatus {
    public static class Status {
        public boolean enabled;
        public boolean activated;
        public boolean premium;
        public boolean missingPermission;
        public boolean needsAccess;

        @Override
        public String toString() {
            return "enabled=" + enabled + " activated=" + activated + " premium=" + premium
                    + " missingPermission=" + missingPermission + " needsAccess=" + needsAccess;
        }
    }

    /** Null while the tile has no activity. */
    public Status getStatus(TileFeatureFragment tile) {
        Context context = tile.getActivity();
        if (context == null) {
            return null;
        }
        Status status = new Status();
        status.enabled = tile.isFeatureEnable();
        status.premium = tile.isFeaturePremium();
        status.activated = RegistrationStorage.getInstance(context).isActivated();
        PermissionHandler handler = tile.getPermissionHandler();
        status.missingPermission = handler.isPermissionMissing();
        status.needsAccess = handler.needsAccess();
        return status;
    }
}
