/*
 * Writes a tab position into VerizonAppPrefs when run; ActionBarInitThread reads that value back
 * to reselect the tab.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

/**
 * Keeps the tab shown, so that home opens on it again.
 */
class TabLaunchTask implements Runnable
{
    private final MainActionBarActivity activity;
    private final int position;

    TabLaunchTask(MainActionBarActivity activity, int position)
    {
        this.activity = activity;
        // Captured at construction, so the task stores this position even if the selection changed
        // since.
        this.position = position;
    }

    @Override
    public void run()
    {
        ((VerizonAppPrefs) AppSettings.getInstance(activity.getApplicationContext())).setSelectedTab(position);
    }
}
