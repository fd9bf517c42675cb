package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;

/**
 * The part of a screen that a host activity drives: the host hands each of its callbacks on to it.
 */
public interface ActivityActor {
    /** True when the actor handled back itself. */
    boolean onBackPressed();

    void onPreCreate(Activity activity, Bundle savedInstanceState);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onNewIntent(Activity activity, Intent intent);

    void onDestroy(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onPostCreate(Activity activity, Bundle savedInstanceState);

    void onPostResume(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onUserLeaveHint(Activity activity);

    void onUserInteraction(Activity activity);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onApplyThemeResource(Activity activity, Resources.Theme theme, int resid, boolean first);

    void onTitleChanged(Activity activity, CharSequence title, int color);

    boolean onCreateOptionsMenu(Activity activity, Menu menu);

    boolean onPrepareOptionsMenu(Activity activity, Menu menu);

    void onOptionsMenuClosed(Activity activity, Menu menu);

    void onLowMemory(Activity activity);
}
