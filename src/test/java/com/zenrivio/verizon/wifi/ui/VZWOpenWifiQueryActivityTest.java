/*
 * Tests the two Wi-Fi alert activities. The open-Wi-Fi alert shows the network name and a purchase
 * button whose click opens the post-registration screen; "don't ask" hides that button after a
 * stop and start; connecting with "remember" ticked opens the splash and stores no network. The
 * spoofing alert, given the connected and clashing access points as extras, stores the connected
 * network's BSSID as a single allowed entry when "remember" is ticked and connect is clicked.
 */
package com.zenrivio.verizon.wifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VZWOpenWifiQueryActivityTest {

    @Test
    public void openWifiAlertOffersThePurchaseUntilToldNotToAndSendsAnUnsetUpDeviceToTheSplash() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        // Marks onboarding complete before the alert opens.
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ConfigManager.getInstance(app).setLicenseInfo(2, Long.MAX_VALUE, System.currentTimeMillis(), true);
        VerizonSettings.getInstance(app).setMdn("5550100");
        WifiSecurityScanTest.connectOpenWifi(app, "Airport", "aa:bb:cc:dd:ee:07");

        // The controller is kept so the activity can be stopped and started again later.
        ActivityController<VZWOpenWifiQueryActivity> controller =
                Robolectric.buildActivity(VZWOpenWifiQueryActivity.class).setup();
        VZWOpenWifiQueryActivity alert = controller.get();
        assertEquals("Airport", ((TextView) alert.findViewById(R.id.app_title)).getText().toString());
        Button secure = alert.findViewById(R.id.button_connect_securely);
        // The label is compared with the string resource, so a wording change does not break the
        // test.
        assertEquals(app.getString(R.string.wifi_open_btn_vpn_purchase_not_installed), secure.getText().toString());

        // Without Safe Wi-Fi, an upgradable licence goes to the purchase flow.
        secure.performClick();
        // The started intent is compared by action only.
        Intent purchase = shadowOf(alert).getNextStartedActivity();
        assertEquals(QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(app).getAction(), purchase.getAction());

        // "Don't offer again" hides the offer from the next start on.
        alert.findViewById(R.id.remember_dont_ask).performClick();
        // stop().start() keeps the same activity instance, so the button fetched earlier is the
        // one whose visibility is checked.
        controller.stop().start();
        assertEquals(View.GONE, secure.getVisibility());

        // A device not yet activated and set up records no choice: the splash opens instead.
        alert.findViewById(R.id.ws_remember_choice).performClick();
        alert.findViewById(R.id.button_connect).performClick();
        Intent splash = shadowOf(alert).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_SPLASH.getIntentObj(app).getAction(), splash.getAction());
        // Connecting with "remember" ticked left the network database empty.
        assertTrue(WifiNetworkDatabase.getInstance(app).getAllNetworks().isEmpty());
    }

    @Test
    public void spoofingAlertRemembersAnAllowedNetworkOnTheUsersList() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        WifiSecurityScanTest.connectOpenWifi(app, "Lobby", "aa:bb:cc:dd:ee:09");

        // "connect_AP" carries the connected SSID and "clashed_AP" a different BSSID.
        VZWARPDetectionQueryActivity alert = Robolectric.buildActivity(VZWARPDetectionQueryActivity.class,
                new Intent().putExtra("connect_AP", "Lobby").putExtra("clashed_AP", "aa:bb:cc:dd:ee:10")).setup().get();
        assertEquals("Lobby", ((TextView) alert.findViewById(R.id.app_title)).getText().toString());
        alert.findViewById(R.id.ws_remember_choice).performClick();
        alert.findViewById(R.id.button_connect).performClick();

        // One entry on the allowed list and none on the blocked list.
        assertEquals(1, new SavedNetworksCounter(app).getWhitelistCount());
        WifiNetworkEntry allowed = WifiNetworkDatabase.getInstance(app).getAllNetworks().get(0);
        // The stored BSSID is the connected network's (…:09), not the clashing one (…:10).
        assertEquals("aa:bb:cc:dd:ee:09", allowed.bssid);
        assertEquals(0, new SavedNetworksCounter(app).getBlacklistCount());
    }
}
