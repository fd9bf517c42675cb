/*
 * Combines plugins from the framework's registered factories into one ActivityPlugin for an
 * activity. createPlugin walks AppFramework's items, asks each PluginFactory for a plugin, and
 * wraps the non-null results in Plugins. Plugins forwards every lifecycle call to them in the
 * order they were collected. Void hooks reach every plugin, the menu hooks call all plugins and OR
 * their results, and Back stops at the first plugin that consumes it.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes an activity's plugin from every {@link PluginFactory} of the framework: one plugin that
 * hands each call to the plugins the factories made, in the order of the framework's list.
 */
public class ActivityPluginFactory {
    private static final String TAG = "ActivityPluginFactory";

    private final Context mContext;

    public ActivityPluginFactory(Context context) {
        mContext = context;
    }

    /** @return null when no factory makes a plugin for the activity. */
    public ActivityPlugin createPlugin(Activity activity) {
        final List<Plugin> plugins = new ArrayList<Plugin>();
        for (Object item : AppFramework.getInstance(mContext).getItems()) {
            if (item instanceof PluginFactory) {
                // A factory that throws is logged and left out, so the remaining factories still
                // make their plugins.
                try {
                    Plugin plugin = ((PluginFactory) item).createPlugin(activity);
                    if (plugin != null) {
                        plugins.add(plugin);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "createPlugin " + item, e);
                }
            }
        }
        // Null is returned rather than an empty combiner, so callers can test whether any plugin
        // joined this activity.
        return plugins.isEmpty() ? null : new Plugins(plugins);
    }

    private static final class Plugins implements ActivityPlugin {
        private final List<Plugin> mPlugins;

        Plugins(List<Plugin> plugins) {
            // The list is kept as given, not copied; createPlugin hands over a list that nothing
            // else holds.
            mPlugins = plugins;
        }

        /**
         * None of these calls is guarded, so a plugin that throws stops the plugins after it from
         * hearing that call.
         */
        @Override public void onPreCreate(Activity a, Bundle b) { for (Plugin p : mPlugins) p.onPreCreate(a, b); }
        @Override public void onCreate(Activity a, Bundle b) { for (Plugin p : mPlugins) p.onCreate(a, b); }
        @Override public void onPostCreate(Activity a, Bundle b) { for (Plugin p : mPlugins) p.onPostCreate(a, b); }
        @Override public void onNewIntent(Activity a, Intent i) { for (Plugin p : mPlugins) p.onNewIntent(a, i); }
        @Override public void onStart(Activity a) { for (Plugin p : mPlugins) p.onStart(a); }
        @Override public void onResume(Activity a) { for (Plugin p : mPlugins) p.onResume(a); }
        @Override public void onPostResume(Activity a) { for (Plugin p : mPlugins) p.onPostResume(a); }
        @Override public void onPause(Activity a) { for (Plugin p : mPlugins) p.onPause(a); }
        @Override public void onStop(Activity a) { for (Plugin p : mPlugins) p.onStop(a); }
        @Override public void onDestroy(Activity a) { for (Plugin p : mPlugins) p.onDestroy(a); }
        @Override public void onSaveInstanceState(Activity a, Bundle b) { for (Plugin p : mPlugins) p.onSaveInstanceState(a, b); }
        @Override public void onRestoreInstanceState(Activity a, Bundle b) { for (Plugin p : mPlugins) p.onRestoreInstanceState(a, b); }
        @Override public void onUserLeaveHint(Activity a) { for (Plugin p : mPlugins) p.onUserLeaveHint(a); }
        @Override public void onUserInteraction(Activity a) { for (Plugin p : mPlugins) p.onUserInteraction(a); }
        @Override public void onConfigurationChanged(Activity a, Configuration c) { for (Plugin p : mPlugins) p.onConfigurationChanged(a, c); }
        @Override public void onApplyThemeResource(Activity a, Resources.Theme t, int r, boolean f) { for (Plugin p : mPlugins) p.onApplyThemeResource(a, t, r, f); }
        @Override public void onTitleChanged(Activity a, CharSequence t, int c) { for (Plugin p : mPlugins) p.onTitleChanged(a, t, c); }
        @Override public void onOptionsMenuClosed(Activity a, Menu m) { for (Plugin p : mPlugins) p.onOptionsMenuClosed(a, m); }
        @Override public void onLowMemory(Activity a) { for (Plugin p : mPlugins) p.onLowMemory(a); }

        @Override
        public boolean onCreateOptionsMenu(Activity a, Menu m) {
            boolean show = false;
            // The non-short-circuit |= calls every plugin even after one returns true, so each can
            // add its items; results false, true, false give true, with all three plugins called.
            for (Plugin p : mPlugins) show |= p.onCreateOptionsMenu(a, m);
            return show;
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity a, Menu m) {
            boolean show = false;
            // This follows the same rule as onCreateOptionsMenu: every plugin prepares the menu,
            // and one true result is enough.
            for (Plugin p : mPlugins) show |= p.onPrepareOptionsMenu(a, m);
            return show;
        }

        /** The first plugin that consumes Back stops it. */
        @Override
        public boolean onBackPressed() {
            // Plugins after the one that returns true do not see this Back press.
            for (Plugin p : mPlugins) {
                if (p.onBackPressed()) return true;
            }
            return false;
        }
    }
}
