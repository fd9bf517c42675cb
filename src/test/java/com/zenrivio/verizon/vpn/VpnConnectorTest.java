/*
 * Calls VpnConnector.connect twice while an open Wi-Fi named "Home" is connected. Without a
 * licence nothing is logged. After the secure feature config and a licence are set and "Home" is
 * stored as trusted, one unprotected entry is logged and no PolarVpnService start is recorded.
 */
package com.zenrivio.verizon.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanrinor.sdk.vpnservice.PolarVpnService;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.verizon.vpn.handlers.VpnConnector;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectorTest {

    /**
     * Drains recorded service starts and returns true at the first PolarVpnService start; every
     * intent it reads is consumed.
     */
    private static boolean tunnelStarted(Application app) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && PolarVpnService.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void noVpnWithoutTheSubscriptionNorOnATrustedNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        WifiSecurityScanTest.connectOpenWifi(app, "Home", "aa:bb:cc:dd:ee:02");

        // Without the licence the connector does nothing, not even log the network.
        new VpnConnector(app).connect();
        // A start time of 0 counts every logged entry, so nothing at all was logged.
        assertEquals(0, NetworkLogStorage.getInstance(app).getLogCountSince(0));

        // Licensed, on a trusted network: logged as not protected, and no tunnel.
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "16");
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), false);
        // Trusted networks are stored as the JSON of a ScannedWiFi for the SSID.
        VpnStorage.getInstance(app).setTrustedNetworks(Collections.singleton(new ScannedWiFi("Home", true).toJson()));
        new VpnConnector(app).connect();
        assertEquals(1, NetworkLogStorage.getInstance(app).getUnprotectedCount(0));
        // No tunnel start was recorded for the trusted network.
        assertFalse(tunnelStarted(app));
    }
}
