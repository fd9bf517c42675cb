package com.zenrivio.verizon.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeComponentTest {

    @Test
    public void startRegistersWithOobeAndAnActivatedLegacyInstallStartsItsGracePeriod() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).ensureInitialized();
        // with no account left by the setup nothing is registered; with the setup's number the registration is tried
        OobeStorage oobe = OobeStorage.getInstance(app);
        assertFalse(oobe.contains("oobe_result"));
        oobe.edit().putString("suw.msisdn", "15551234567").commit();
        new UpgradeComponent(app, null).initialize();
        for (int i = 0; i < 1200 && !oobe.contains("oobe_result"); i++) {
            Thread.sleep(50);
        }
        assertTrue(oobe.contains("oobe_result"));
        GracePeriodConfig config = (GracePeriodConfig) new ConfigStorage(app).getStorage(GracePeriodConfig.NAME);
        assertFalse(config.getBoolean("grace_period_started", false));

        // an activated install of the legacy package with a blocked and an allowed network
        WifiNetworkDatabase networks = WifiNetworkDatabase.getInstance(app);
        networks.addEntry(entry("blocked", 1));
        networks.addEntry(entry("allowed", 2));
        app.getSharedPreferences("registration", 0).edit().putBoolean("activated", true).commit();
        new UpgradeComponent(app, null).initialize();

        assertTrue(config.getBoolean("grace_period_started", false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int reminder = app.getResources().getInteger(com.quavevex.suite.R.integer.migration_eula_notification);
        assertNotNull(shadowOf(nm).getNotification(reminder));
        for (int i = 0; i < 1200 && networks.getAllNetworks().size() > 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, networks.getAllNetworks().size());
        assertEquals("allowed", networks.getAllNetworks().get(0).ssid);
    }

    private static WifiNetworkEntry entry(String ssid, int listType) {
        WifiNetworkEntry entry = new WifiNetworkEntry();
        entry.ssid = ssid;
        entry.bssid = "00:11:22:33:44:55";
        entry.listType = listType;
        entry.timestamp = 1L;
        return entry;
    }
}
