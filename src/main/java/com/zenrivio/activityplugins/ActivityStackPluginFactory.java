/*
 * Gives every activity the same static ActivityStackPlugin instance. The constructor arguments and
 * the activity passed to createPlugin play no part in the result.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.Plugin;
import com.zenrivio.app.PluginFactory;

/**
 * Factory that provides the shared {@code ActivityStackPlugin}.
 */
public class ActivityStackPluginFactory implements PluginFactory {

    private final static ActivityStackPlugin sharedPlugin = new ActivityStackPlugin();

    public ActivityStackPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public Plugin createPlugin(Activity activity) {
        return sharedPlugin;
    }

}
