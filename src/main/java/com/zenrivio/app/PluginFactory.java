package com.zenrivio.app;

import android.app.Activity;

/**
 * Makes the plugin that an activity gets, or null for none. Factories are items of the framework's
 * XML list.
 */
public interface PluginFactory {
    Plugin createPlugin(Activity activity);
}
