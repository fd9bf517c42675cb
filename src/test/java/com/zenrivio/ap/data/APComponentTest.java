package com.zenrivio.ap.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.preference.PreferenceManager;

import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.ap.managers.AppListRefresher;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import servers.LocalHttpServer;
import servers.ReputationRecords;

/** The managers are process-wide, so the migration (which runs once) is tested first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class APComponentTest {

    @After
    public void tearDown() {
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setLicenseInfo(0, 0L, 0L, false);
    }

    private static void install(Context ctx, String pkg, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    private static Map<String, AppData> rated(Context ctx) {
        Map<String, AppData> m = new HashMap<String, AppData>();
        for (AppData a : AppListRefresher.getInstance(ctx).getApps()) {
            m.put(a.pkgName, a);
        }
        return m;
    }

    @Test
    public void privacyScanFollowsTheLicenceAndRatesAppsByPermissionsAndReputation() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(ctx.getPackageManager()).addPermissionInfo(camera);
        install(ctx, "com.example.plain", Manifest.permission.INTERNET);

        APComponent component = new APComponent(ctx, null);
        component.initialize();
        ShadowLooper.idleMainLooper();
        assertFalse(AppPrivacyManager.getInstance(ctx).isEnabled());
        assertTrue(AppListRefresher.getInstance(ctx).getApps().isEmpty());

        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        assertTrue(AppPrivacyManager.getInstance(ctx).isEnabled());
        assertEquals("http://localhost:8081/aa",
                CloudScanClient.getInstance(ctx).getSession().getServerConfig().url);
        assertEquals(0, rated(ctx).get("com.example.plain").appScore);

        // Installed only now, so no cloud but the stand-in below is ever asked about it.
        install(ctx, "com.example.spy", Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.spy", 3, -1, null);
        try (LocalHttpServer server = new LocalHttpServer(null, records)) {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            long end = System.currentTimeMillis() + 60000;
            while ((rated(ctx).get("com.example.spy") == null || rated(ctx).get("com.example.spy").appRating != 3)
                    && System.currentTimeMillis() < end) {
                // The application's own components start beside the test and may point the
                // session back at the configured server: point it at the stand-in again.
                if (CloudScanClient.getInstance(ctx).getSession().getServerConfig() != config) {
                    CloudScanClient.getInstance(ctx).getSession().setServerConfig(config);
                    AppListRefresher.getInstance(ctx).refresh();
                }
                Thread.sleep(50);
            }
        }
        assertEquals(3, rated(ctx).get("com.example.spy").appRating);
        assertEquals(1, rated(ctx).get("com.example.spy").appScore);
        assertEquals(0, rated(ctx).get("com.example.plain").appRating);

        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
        assertFalse(AppPrivacyManager.getInstance(ctx).isEnabled());
    }

    @Test
    public void legacySettingsMoveOnceWhenTheFeatureTurnsOn() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(ctx);
        legacy.edit().putBoolean("aa_settings_realtimescan", false)
                .putString("aa_settings_urldata_interval", "168").commit();
        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, false);

        APComponent component = new APComponent(ctx, null);
        component.initialize();

        SharedPreferences config = ctx.getSharedPreferences("ap_config", Context.MODE_PRIVATE);
        assertFalse(config.getBoolean("realtime_scan", true));
        assertEquals(2, config.getInt("oss_interval", 0));
        int start = config.getInt("oss_start_time", 0);
        assertTrue(start >= 3600 && start < 5 * 3600);
        assertFalse(legacy.contains("aa_settings_urldata_interval"));
        assertFalse(legacy.contains("aa_settings_realtimescan"));
        assertTrue(AppPrivacyManager.getInstance(ctx).isMigrated());

        // The managers are process-wide: turn the feature off and drop its data for the next test.
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
        component.reset();
    }
}
