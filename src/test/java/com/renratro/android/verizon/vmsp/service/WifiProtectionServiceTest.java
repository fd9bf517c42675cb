/*
 * Checks the open-network alert path of the Wi-Fi protection service, with protection switched on
 * and an open network joined through a test helper. The first connectivity change starts the
 * unsecure Wi-Fi dialog and stores the quoted SSID in a static field. Ticking the remember box and
 * pressing disconnect finishes the dialog and blacklists the network's BSSID. A second
 * connectivity change then starts no activity and clears the SSID.
 */
package com.renratro.android.verizon.vmsp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.dialog.UnsecureWifiProtectionDialog;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.wifiprotection.WiFiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WifiProtectionServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joining an open network with protection on raises the alert; "disconnect" with the choice
     * remembered blocks the network, and the next verification drops it at once.
     */
    @Test
    public void openNetworkAlertAndRememberedDisconnect() throws Exception
    {
        // The Wi-Fi manager singleton is reset by reflection, so a blacklist kept from an earlier
        // test in the same JVM cannot hide the alert.
        Field instance = WiFiManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("wifi_protection_enabled", true).commit();
        WifiSecurityScanTest.connectOpenWifi(app, "CafeNet", "aa:bb:cc:dd:ee:ff");
        WifiProtectionService service = Robolectric.buildService(WifiProtectionService.class).create().get();

        // onHandleIntent is called directly on the test thread, so the started activity can be
        // read straight after it.
        service.onHandleIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(UnsecureWifiProtectionDialog.class.getName(), alert.getComponent().getClassName());
        // The SSID is stored with its surrounding quotes, as the platform reports Wi-Fi SSIDs.
        assertEquals("\"CafeNet\"", WifiProtectionService.wifiSsid);

        UnsecureWifiProtectionDialog dialog = Robolectric.buildActivity(UnsecureWifiProtectionDialog.class, alert).setup().get();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.unsecures_still_connected).getVisibility());
        dialog.findViewById(R.id.selection_checkbox).performClick();
        dialog.findViewById(R.id.button_disconnect).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(WiFiManager.getInstance(app).getBlackListedWifiNetworks().contains("aa:bb:cc:dd:ee:ff"));

        // With the BSSID now blacklisted, the same change drops the network instead of raising the
        // alert again.
        service.onHandleIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(WifiProtectionService.wifiSsid);
    }
}
