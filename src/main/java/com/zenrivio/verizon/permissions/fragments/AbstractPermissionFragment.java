/*
 * Base for the permission screens. On attach it takes the host activity as the
 * PermissionScreenCallback, and later it relays accept, deny and activity-result events to that
 * callback. Subclasses call the notify methods from their click handlers. After openAppSettings
 * has launched the app details screen, they forward onActivityResult to handleActivityResult. Each
 * relay checks the callback first, so a host that does not implement the interface gets a logged
 * error and then silent no-ops instead of a crash.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.verizon.permissions.PermissionScreenCallback;

public abstract class AbstractPermissionFragment extends BaseFragment {

    private final static String logTag = AbstractPermissionFragment.class.getSimpleName();

    protected PermissionScreenCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host lacks the interface, the cast throws and the catch leaves callback
            // unset, so every later relay does nothing.
            callback = (PermissionScreenCallback) context;
            Logger.debug(logTag, "Activity: " + context.getClass().getSimpleName() + " attached to this: " + AbstractPermissionFragment.this);
        } catch (ClassCastException e) {
            Logger.error(logTag, context.getClass().getSimpleName() + " must implement PermissionScreenCallback");
        }
    }

    protected void openAppSettings() {
        Logger.debug(logTag, "Opening handle permissions");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details-settings action needs a package-scheme URI naming this app to open the app's
        // own settings page.
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        // Request code 1 comes back through the subclass onActivityResult, which passes it to
        // handleActivityResult.
        startActivityForResult(intent, 1);
    }

    protected void notifyPermissionAccepted() {
        Logger.debug(logTag, "Calling onPermissionRequestAccepted");
        if (null != callback) {
            callback.onPermissionsAllowed();
        }
    }
    protected void notifyPermissionCancelled(){
        Logger.debug(logTag, "Calling onPermissionRequestCancelled");
        if (null != callback) {
            callback.onPermissionsDenied();
        }
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(logTag, "Calling onActivityResult");
        if (null != callback) {
            callback.onCustomActivityResult(requestCode, resultCode, data);
        }
    }

    protected abstract void refreshUi();
}
