/*
 * Declares the activity lifecycle hooks a plugin can take part in. Each hook is a default no-op,
 * so an implementation overrides only the ones it needs, and ActivityPluginFactory's combined
 * plugin forwards every hook to its plugins.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;

/**
 * Joins a {@link BaseActivity}'s life: BaseActivity calls each method from the callback of the same
 * name. Each does nothing unless a plugin overrides it.
 */
public interface ActivityPlugin {
    default void onPreCreate(Activity activity, Bundle savedInstanceState) {}

    default void onCreate(Activity activity, Bundle savedInstanceState) {}

    default void onPostCreate(Activity activity, Bundle savedInstanceState) {}

    default void onNewIntent(Activity activity, Intent intent) {}

    default void onStart(Activity activity) {}

    default void onResume(Activity activity) {}

    default void onPostResume(Activity activity) {}

    default void onPause(Activity activity) {}

    default void onStop(Activity activity) {}

    default void onDestroy(Activity activity) {}

    default void onSaveInstanceState(Activity activity, Bundle outState) {}

    default void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {}

    default void onUserLeaveHint(Activity activity) {}

    default void onUserInteraction(Activity activity) {}

    default void onConfigurationChanged(Activity activity, Configuration newConfig) {}

    default void onApplyThemeResource(Activity activity, Resources.Theme theme, int resid, boolean first) {}

    default void onTitleChanged(Activity activity, CharSequence title, int color) {}

    /** @return true to have the menu shown. */
    default boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        // By default a plugin adds nothing to the menu and does not ask for it to be shown.
        return false;
    }

    default boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        // This has the same default as onCreateOptionsMenu: nothing to show.
        return false;
    }

    default void onOptionsMenuClosed(Activity activity, Menu menu) {}

    /** @return true if Back was consumed. */
    default boolean onBackPressed() {
        // Unlike the other hooks, this one gets no activity; returning false lets Back go on to
        // the next plugin.
        return false;
    }

    default void onLowMemory(Activity activity) {}
}
