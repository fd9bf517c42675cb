/*
 * Checks that WiFiDisconnectFragment shows its disconnect container only while the device is on a
 * risky open network. The fragment is hosted in a bare FragmentActivity. The test turns on the
 * license and protection, joins an open network through WifiThreatPopUpTest.join, and checks that
 * the container appears. Tapping the button leads to the system Wi-Fi settings. Clearing the
 * connection info and then pausing and resuming the host hides the container again.
 */
package com.zenrivio.wifi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.sdk.wifi.ShadowWifiNetwork;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;
import com.zenrivio.wifi.WifiThreatPopUpTest;
import com.zenrivio.wifisecurity.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class WiFiDisconnectFragmentTest {

    @Test
    public void disconnectButtonShowsWhileOnAnOpenNetworkAndLeadsToWifiSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        // This is the same setup as the pop-up test: the SSL-strip check is off, the license is
        // valid, and protection is on before the scan runs.
        WifiConfigUtil.getInstance(app).transaction().putBoolean(WifiConfigUtil.KEY_SSL_STRIP_ENABLED, false).commit();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        WiFiDisconnectFragment fragment = new WiFiDisconnectFragment();
        // commitNow adds the fragment synchronously, so its view exists on the next lines.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View container = fragment.getView().findViewById(R.id.disconnect_container);
        // The container is hidden before any network has been joined.
        assertEquals(View.GONE, container.getVisibility());

        // Joining an open network: the real-time scan finds the risk and the button shows.
        WifiSecurityScanTest.connectOpenWifi(app, "Lobby", "aa:bb:cc:dd:ee:09");
        // Only the side effects of the scan matter here, so the returned pop-up intent is ignored.
        WifiThreatPopUpTest.join(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());

        fragment.getView().findViewById(R.id.wifi_disconnect_btn).performClick();
        Intent started;
        // Drains the started activities until the Wi-Fi settings one appears. If none matches,
        // started ends up null and the assertion below throws.
        do {
            started = shadowOf(controller.get()).getNextStartedActivity();
        } while (started != null && !Settings.ACTION_WIFI_SETTINGS.equals(started.getAction()));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());

        // Off that network the risk no longer counts.
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The pause and resume are what make the fragment re-check the risk against the new
        // connection.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
    }
}
