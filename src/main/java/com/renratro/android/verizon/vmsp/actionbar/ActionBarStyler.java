package com.renratro.android.verizon.vmsp.actionbar;

import android.app.ActionBar;

/**
 * Styles the action bar of a screen without tabs: title shown, the app icon as "up", which the
 * screens handle as back.
 */
public class ActionBarStyler
{
    public ActionBarStyler(ActionBar actionBar)
    {
        if (actionBar != null)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
