package com.zenrivio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.sdk.wifi.ShadowWifiNetwork;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;
import com.zenrivio.testing.Await;
import com.zenrivio.wifi.common.WifiConstants;
import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.wifi.ui.MscPromotionWifiActivity;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifisecurity.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class MscPromotionWifiTest {

    private static Application promotionOnOpenWifi(String ssid, String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        WifiConfigValues.getInstance(app).edit().putInt("msc_promotion", 1)
                .putString("msc_link", "https://localhost/promo").commit();
        WifiConfigUtil.getInstance(app).transaction().putBoolean(WifiConfigUtil.KEY_SSL_STRIP_ENABLED, false).commit();
        WifiSecurityScanTest.connectOpenWifi(app, ssid, bssid);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    @Test
    public void promotionTakesTheOpenWifiAlertsPlaceAndRemembersTheClose() throws Exception {
        Application app = promotionOnOpenWifi("Lobby", "aa:bb:cc:dd:ee:21");
        Intent popUp = WifiThreatPopUpTest.join(app, MscPromotionWifiActivity.class);
        assertNotNull(popUp);

        Activity promo = Robolectric.buildActivity(MscPromotionWifiActivity.class, popUp).setup().get();
        assertEquals(app.getString(R.string.wifi_general_description_unsecured),
                ((TextView) promo.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("Lobby", ((TextView) promo.findViewById(R.id.activity_description)).getText().toString());

        // Closing skips the network and starts the three-day window for it.
        promo.findViewById(R.id.close_msc_dialog).performClick();
        assertTrue(promo.isFinishing());
        assertEquals(WifiConstants.SKIPPED_NETWORK_PREFIX + ":\"Lobby\"",
                WifiConfigValues.getString(app, WifiConstants.SKIPPED_NETWORK_KEY, null));
        assertTrue(WifiUtils.getLastPromoteTime(app, "aa:bb:cc:dd:ee:21") > 0);
    }

    @Test
    public void neverPromoteAgainPrunesOnlyCloseTimesOlderThanThreeDays() throws Exception {
        Application app = promotionOnOpenWifi("Hall", "aa:bb:cc:dd:ee:23");
        int now = (int) (System.currentTimeMillis() / 1000);
        WifiUtils.setLastPromoteTime(app, "aa:bb:cc:dd:ee:23", now - 3600);
        WifiUtils.setLastPromoteTime(app, "aa:bb:cc:dd:ee:24", now - 4 * 24 * 3600);
        Activity promo = Robolectric.buildActivity(MscPromotionWifiActivity.class,
                WifiThreatPopUpTest.join(app, MscPromotionWifiActivity.class)).setup().get();

        // A second close within three days offers never promote again; yes prunes the old close times.
        promo.findViewById(R.id.close_msc_dialog).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_yes).performClick();
        Await.until(() -> WifiUtils.getLastPromoteTime(app, "aa:bb:cc:dd:ee:24") == 0);
        assertEquals(now - 3600, WifiUtils.getLastPromoteTime(app, "aa:bb:cc:dd:ee:23"));
    }

    @Test
    public void installOpensTheConfiguredLink() throws Exception {
        Application app = promotionOnOpenWifi("Station", "aa:bb:cc:dd:ee:22");
        Intent popUp = WifiThreatPopUpTest.join(app, MscPromotionWifiActivity.class);
        Activity promo = Robolectric.buildActivity(MscPromotionWifiActivity.class, popUp).setup().get();

        promo.findViewById(R.id.msc_button_install).performClick();
        assertEquals(Uri.parse("https://localhost/promo"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(promo.isFinishing());
    }
}
