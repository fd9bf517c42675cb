package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.ShadowWifiNetwork;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplWep;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;
import com.zenrivio.wifi.WifiThreatPopUpTest;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Wi-Fi security pane (the Wi-Fi pane's state row, main screen "wp") shows the current network's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class WiFiSecurityStateFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Licensed, registered, Wi-Fi protection on, location granted. */
    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        WifiConfigUtil.getInstance(app).transaction().putBoolean(WifiConfigUtil.KEY_SSL_STRIP_ENABLED, false).commit();
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        shadowOf(app).grantPermissions(com.zenrivio.wifi.LocationPermissions.getPermissions());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
            Fragment child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void statePaneGoesFromDisconnectedToUnsecuredOnAnOpenNetworkAndOffersHelp() throws Exception {

        FragmentActivity main = Robolectric.buildActivity(com.zenrivio.app.MainActivity.class,
                new Intent(com.ixsarix.utils.QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".wp")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.subPane);
        pane.getView().findViewById(R.id.sa_wifi_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment state = find(main.getSupportFragmentManager(), WiFiSecurityStateFragment.class);
        assertNotNull(state);
        TextView title = state.getView().findViewById(R.id.activity_title);
        assertEquals(app.getString(R.string.sa_wifi_disconnected), title.getText().toString());

        // Joining an open network: the real-time scan's medium risk shows the unsecured state.
        WifiSecurityScanTest.connectOpenWifi(app, "Lobby", "aa:bb:cc:dd:ee:0a");
        WifiThreatPopUpTest.join(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wifi_general_description_unsecured), title.getText().toString());
        TextView description = state.getView().findViewById(R.id.activity_description);
        assertEquals("Lobby", description.getText().toString());

        // Not an attack: the recommendation opens the contextual help.
        state.getView().findViewById(R.id.recommendations).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWepResultThatArrivesAfterThePaneIsLeftIsDropped() throws Exception {
        ActivityController<com.zenrivio.app.MainActivity> main = Robolectric.buildActivity(com.zenrivio.app.MainActivity.class,
                new Intent(com.ixsarix.utils.QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".wp")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().getSupportFragmentManager().findFragmentById(R.id.subPane).getView().findViewById(R.id.sa_wifi_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WiFiSecurityStateFragment state = (WiFiSecurityStateFragment) find(main.get().getSupportFragmentManager(), WiFiSecurityStateFragment.class);
        WifiSecurityScanTest.connectOpenWifi(app, "Lobby", "aa:bb:cc:dd:ee:0a");
        WifiThreatPopUpTest.join(app);
        shadowOf(Looper.getMainLooper()).idle();

        // The user leaves while the background WEP check runs; its result comes in afterwards.
        main.pause().stop().destroy();
        state.onRiskChanged(null, new WifiRiskImplWep(app, System.currentTimeMillis()), WifiAuthType.WEP);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.isAdded());
    }
}
