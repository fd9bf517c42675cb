package com.zenrivio.activityplugins;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.app.Plugin;
import com.zenrivio.framework.resources.R;

/**
 * Adds the notifications item to an activity's action bar; BaseActivity opens the notifications
 * screen when it is chosen.
 */
public class NotificationsMenuPlugin implements Plugin {

    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        if (menu.findItem(R.id.menu_notifications) == null) {
            MenuItem item = menu.add(Menu.NONE, R.id.menu_notifications, Menu.NONE, R.string.menu_notifications);
            item.setIcon(R.drawable.ic_notification);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }
}
