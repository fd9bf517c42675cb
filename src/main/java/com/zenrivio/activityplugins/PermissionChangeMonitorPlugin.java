/*
 * On each resume, compares the grant state of every permission the app requests with the state
 * stored at the previous resume, stores the new states, and reports the permissions that changed.
 * A permission seen for the first time only has its state recorded, so the first resume sets a
 * baseline and reports nothing.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.app.Plugin;
import com.zenrivio.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Notices, each time one of the app's screens comes to the front, the runtime permissions that
 * were granted or revoked (in the system's settings) since the last time, and reports them.
 */
public class PermissionChangeMonitorPlugin implements Plugin {
    private static final String PREFS = "permission.monitor";

    @Override
    public void onResume(Activity activity) {
        Context context = activity.getApplicationContext();
        String[] requested;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the stored states stay untouched.
            return;
        }
        if (requested == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        List<String> changed = new ArrayList<String>();
        List<Boolean> states = new ArrayList<Boolean>();
        for (String permission : requested) {
            boolean granted = PermissionUtils.hasPermission(context, permission);
            // The contains check skips permissions with no stored state; for example, a stored
            // true that is now false adds the permission with state false.
            if (prefs.contains(permission) && prefs.getBoolean(permission, granted) != granted) {
                changed.add(permission);
                states.add(granted);
            }
            editor.putBoolean(permission, granted);
        }
        editor.apply();
        if (!changed.isEmpty()) {
            // states is copied index by index, so results[i] is the new state of the permission at
            // changed[i].
            boolean[] results = new boolean[states.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = states.get(i);
            }
            PermissionUtils.reportPermissions(context, "permission_change", changed.toArray(new String[0]), results);
        }
    }
}
