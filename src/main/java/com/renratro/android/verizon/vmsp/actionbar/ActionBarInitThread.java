/*
 * Selects the action bar tab whose index TabLaunchTask last stored in VerizonAppPrefs, reading it
 * through AppSettings when the thread runs.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.app.ActionBar;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

/**
 * Opens home on the tab shown last.
 */
class ActionBarInitThread extends Thread
{
    private final MainActionBarActivity activity;

    ActionBarInitThread(MainActionBarActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        ActionBar actionBar = activity.getActionBar();
        int tab = ((VerizonAppPrefs) AppSettings.getInstance(activity.getApplicationContext())).getSelectedTab();
        // Skips when the screen has no action bar or the stored index is past the last tab, e.g.
        // index 3 with one tab.
        if (actionBar != null && tab < actionBar.getTabCount())
        {
            actionBar.setSelectedNavigationItem(tab);
        }
    }
}
