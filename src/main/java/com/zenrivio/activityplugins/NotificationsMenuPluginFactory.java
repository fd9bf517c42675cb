package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.Plugin;
import com.zenrivio.app.PluginFactory;

/**
 * Factory to create the notifications menu plugin for activities
 * that are not an {@code ActivityPlugin}.
 */
public class NotificationsMenuPluginFactory implements PluginFactory {

    public NotificationsMenuPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public Plugin createPlugin(Activity activity) {
        Plugin plugin = null;
        if (!(activity instanceof ActivityPlugin)) {
            plugin = new NotificationsMenuPlugin();
        }
        return plugin;
    }

}
