package com.zenrivio.activityplugins;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.app.Plugin;

/**
 * The menu bar of an activity that declares FEATURE_MENUBAR: the options of its menu group are
 * shown on the action bar rather than in the overflow.
 */
public class MenuBarPlugin implements Plugin {
    private final int mMenuGroupId;

    public MenuBarPlugin(int menuGroupId) {
        mMenuGroupId = menuGroupId;
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        boolean any = false;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == mMenuGroupId) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                any = true;
            }
        }
        return any;
    }
}
