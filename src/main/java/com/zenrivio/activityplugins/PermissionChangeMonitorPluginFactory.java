package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.Plugin;
import com.zenrivio.app.PluginFactory;
import com.zenrivio.utils.PermissionUtils;

/**
 * Factory to build the {@code PermissionChangeMonitorPlugin}
 * when app is supporting runtime permissions.
 * This only builds one instance of the plugin  which is shared among
 * all the activities.
 */
public class PermissionChangeMonitorPluginFactory implements PluginFactory {

    private final static PermissionChangeMonitorPlugin permissionPlugin = new PermissionChangeMonitorPlugin();

    public PermissionChangeMonitorPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public Plugin createPlugin(Activity activity) {
        if (PermissionUtils.isRuntimePermissionSupported()) {
            return permissionPlugin;
        }
        return null;
    }

}
