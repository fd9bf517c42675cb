package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.renratro.android.mts.service.AppStorageUsageAnalyzerService;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.optimize.StorageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent route(String host)
    {
        RouteActivity router = Robolectric.buildActivity(RouteActivity.class,
                new Intent(app, RouteActivity.class).setData(Uri.parse("app://" + host))).setup().get();
        assertTrue(router.isFinishing());
        return shadowOf(router).getNextStartedActivity();
    }

    /**
     * The storage link opens the storage screen, which asks the apps' sizes and, once they are in,
     * shows how the storage the last health scan measured splits: used and free shares.
     */
    @Test
    public void storageLinkShowsTheStorageShares() throws Exception
    {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        ScanResultProvider.getInstance(app).scanStorage();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "org.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(maps.packageName);
        stats.codeSize = 4096 * 100;
        shadowOf(app.getPackageManager()).addPackage(maps, stats);

        Intent open = route("storage");
        assertEquals(StorageActivity.class.getName(), open.getComponent().getClassName());
        StorageActivity screen = Robolectric.buildActivity(StorageActivity.class, open).setup().get();
        Intent analyzer = shadowOf(app).getNextStartedService();
        while (analyzer.getComponent() == null
                || !AppStorageUsageAnalyzerService.class.getName().equals(analyzer.getComponent().getClassName()))
        {
            analyzer = shadowOf(app).getNextStartedService();
        }
        assertEquals(AppStorageUsageAnalyzerService.class.getName(), analyzer.getComponent().getClassName());
        Robolectric.buildIntentService(AppStorageUsageAnalyzerService.class, analyzer).handleIntent();
        TextView used = screen.findViewById(R.id.storage_value);
        for (int i = 0; i < 1200 && used.getText().length() == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("60", used.getText().toString());
        assertEquals(" 40%", ((TextView) screen.findViewById(R.id.free_percent)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.apps_percent)).getText().toString().matches(" [1-9][0-9.]*%"));
    }

    /** The battery tips link opens the tips; a tip opens its system settings screen. */
    @Test
    public void batteryTipsLinkOpensTheSettingsOfATip()
    {
        Intent open = route("batterytips");
        assertEquals(BatteryTipsActivity.class.getName(), open.getComponent().getClassName());
        BatteryTipsActivity tips = Robolectric.buildActivity(BatteryTipsActivity.class, open).setup().get();
        tips.findViewById(R.id.wifi_settings).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(tips).getNextStartedActivity().getAction());
    }
}
