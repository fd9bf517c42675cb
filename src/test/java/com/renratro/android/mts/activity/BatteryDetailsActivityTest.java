package com.renratro.android.mts.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryDetailsActivityTest
{
    /**
     * After a scan, the battery details list the user's apps by their share of time in front, the
     * biggest first, each with its level; an app with no running process says so.
     */
    @Test
    public void listsAppsByBatteryUse()
    {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "org.example.maps", "Maps");
        install(app, "org.example.music", "Music");
        long now = System.currentTimeMillis();
        use(app, "org.example.music", now, 3600_000L);
        use(app, "org.example.maps", now, 3 * 3600_000L);
        ActivityManager.RunningAppProcessInfo maps = new ActivityManager.RunningAppProcessInfo("org.example.maps", 4242, null);
        maps.pkgList = new String[] {"org.example.maps"};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(maps));
        AppManager.getInstance().scan(app);

        BatteryDetailsActivity details = Robolectric.buildActivity(BatteryDetailsActivity.class).setup().get();
        // Robolectric's TabHost keeps the current tab's page out of the view tree.
        TabHost tabs = details.findViewById(R.id.healthscan_tabhost);
        ListView list = tabs.getCurrentView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals("Maps", rowText(adapter, 0, list, R.id.storage_capacity_app_name));
        assertEquals(app.getString(R.string.high_battery_user), rowText(adapter, 0, list, R.id.storage_capacity_used_text));
        assertEquals("Music", rowText(adapter, 1, list, R.id.storage_capacity_app_name));
        assertEquals(app.getString(R.string.medium_battery_user) + " (" + app.getString(R.string.app_not_running) + ")",
                rowText(adapter, 1, list, R.id.storage_capacity_used_text));
    }

    private static String rowText(ListAdapter adapter, int position, ListView list, int id)
    {
        View row = adapter.getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void install(Application app, String packageName, String label)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void use(Application app, String packageName, long now, long inFront)
    {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - inFront).setLastTimeStamp(now).setLastTimeUsed(now)
                        .setTotalTimeInForeground(inFront).build());
    }
}
