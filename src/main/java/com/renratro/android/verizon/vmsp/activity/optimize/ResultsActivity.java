/*
 * Shows optimization results as battery, speed and storage pages through the adapter from
 * createPagerAdapter. On each resume it turns on up-navigation in the action bar and reads the
 * current package from MtsComponents and the action_id intent extra. It then reports the action
 * for that app through AppUsageUtils, as "failed" when the app's icon failed to load. The home
 * item navigates up within the same task.
 */
package com.renratro.android.verizon.vmsp.activity.optimize;

import android.os.Bundle;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.app.NavUtils;
import android.view.MenuItem;

import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.util.AppUsageUtils;
import com.renratro.android.util.util.IconLoader;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity;

public class ResultsActivity extends MainActionBarActivity
{
    /**
     * The page order is fixed here, and onCreate builds scanPages in the same index order.
     */
    static final ScanMode[] scanModes = new ScanMode[] { ScanMode.BATTERY, ScanMode.SPEED, ScanMode.STORAGE};
    /**
     * Static, so it is shared by every instance; each resume overwrites it with the current
     * intent's action_id, which is null if the extra is missing.
     */
    private static String currentActionId;

    ScanModeTab[] scanPages;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One tab per mode, so scanPages[i] shows scanModes[i] for i from 0 to 2.
        scanPages = new ScanModeTab[] {
            ScanModeTab.newInstance(scanModes[0]), 
            ScanModeTab.newInstance(scanModes[1]), 
            ScanModeTab.newInstance(scanModes[2]) };

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.empty));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String packageName = MtsComponents.getInstance(this.getApplicationContext()).getCurrentPackageName();
        currentActionId = this.getIntent().getStringExtra("action_id");

        // Nothing is reported if there is no current package, no manager, or no AppInfo for that
        // package.
        if (packageName != null)
        {
            AppManager manager = getScanManager();
            if (null != manager)
            {
                AppInfo appInfo = manager.getAppInfo(packageName);
                if (null != appInfo)
                {
                    boolean iconLoadFail = IconLoader.hasLoadFailed(this, packageName);
                    if (iconLoadFail)
                    {
                        AppUsageUtils.reportActionStatus(this, packageName, appInfo.appName, appInfo.recommendation,
                                currentActionId, "failed");
                    }
                    else
                    {
                        AppUsageUtils.reportAction(this, packageName, appInfo.appName, appInfo.recommendation,
                                currentActionId);
                    }
                }
            }
        }
    }

    /**
     * Protected so a subclass can return a different AppManager than the shared instance.
     */
    protected AppManager getScanManager()
    {
        return AppManager.getInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Returns to the parent activity in this task and consumes the event.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        // Every other menu item is handled by the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected FragmentPagerAdapter createPagerAdapter()
    {

        return new ResultsPagerAdapter(this, getSupportFragmentManager());
    }
}
