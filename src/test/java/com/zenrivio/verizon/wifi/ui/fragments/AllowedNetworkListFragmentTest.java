package com.zenrivio.verizon.wifi.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;
import androidx.fragment.app.Fragment;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.testing.Await;
import com.zenrivio.wifi.ui.OpenWiFiDetectionActivity;
import com.zenrivio.wifiprotection.WifiSettingsStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AllowedNetworkListFragmentTest {

    @Before
    public void countTasks() {
        Await.countAsyncTasks();
    }

    /**
     * Runs the main looper for 200 ms, each step once the AsyncTasks have ended, so that each
     * list's SavedNetworksTask has loaded its networks.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Await.asyncTasksEnded();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The shown fragment with this id, in the screen's fragments or theirs. */
    private static Fragment find(androidx.fragment.app.FragmentManager fm, int id) {
        for (Fragment f : fm.getFragments()) {
            if (f.isHidden()) {
                continue;
            }
            if (f.getId() == id) {
                return f;
            }
            Fragment child = find(f.getChildFragmentManager(), id);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The user keeps the network on the open-Wi-Fi alert. */
    private static void allowOnTheAlert(Application app, String ssid) {
        Bundle extraInfo = new Bundle();
        extraInfo.putString("detection_threat_type", WifiRisk.RiskType.OpenWifi.name());
        Intent alert = new Intent(app, OpenWiFiDetectionActivity.class).putExtra("wifi ssid", ssid)
                .putExtra("wifi bssid", "aa:bb:cc:dd:ee:07").putExtra("extra_info", extraInfo);
        Robolectric.buildActivity(OpenWiFiDetectionActivity.class, alert)
                .setup().get().findViewById(com.zenrivio.wifisecurity.resources.R.id.button_connect).performClick();
    }

    @Test
    public void wifiSecuritySettingsHostTheManagePanesTabsAndListsOfTheAllowedNetworks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        ((ContextPrefStorage) new ConfigStorage(app).getStorage("wifi.settings")).transaction()
                .putBoolean("WiFiprotection", true).commit();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, com.ixsarix.utils.QuaveVexIntents.VIEW_WIFI_SECURITY_SETTINGS.toString())).setup().visible();
        SettingsActivity screen = controller.get();
        settle();
        Fragment none = find(screen.getSupportFragmentManager(), R.id.manageWifiNoSaved);
        Fragment present = find(screen.getSupportFragmentManager(), R.id.manageWifiSaved);
        assertTrue(find(screen.getSupportFragmentManager(), R.id.vpnUpsellCard) instanceof VPNUpsellCardFragment);
        assertEquals(android.view.View.VISIBLE, none.getView().getVisibility());
        assertEquals(android.view.View.GONE, present.getView().getVisibility());

        allowOnTheAlert(app, "Airport");
        settle();
        assertEquals(android.view.View.GONE, none.getView().getVisibility());
        assertEquals(android.view.View.VISIBLE, present.getView().getVisibility());

        // The saved-networks pane opens the tabs; the allowed tab counts the network and opens its list.
        present.getView().performClick();
        settle();
        Fragment allowed = find(screen.getSupportFragmentManager(), R.id.allowedNetworksTab);
        TextView title = allowed.getView().findViewById(R.id.title);
        assertEquals(app.getString(R.string.allowed_network_tab_title, 1), title.getText().toString());
        // From Android O on the blocked tab gives way to the not-available card.
        assertEquals(android.view.View.GONE, find(screen.getSupportFragmentManager(), R.id.blockedNetworksTab).getView().getVisibility());
        assertEquals(android.view.View.VISIBLE, find(screen.getSupportFragmentManager(), R.id.blockedNetworksNotAvailable).getView().getVisibility());
        allowed.getView().performClick();
        settle();
        AllowedNetworkListFragment list = (AllowedNetworkListFragment) find(screen.getSupportFragmentManager(), R.id.subPane);
        ListView rows = list.getView().findViewById(R.id.saved_list);
        assertEquals(1, rows.getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void allowedNetworkIsListedThenRemovedFromBothListsAndTheEmptyScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        WifiSettingsStorage.get(app).edit().putStringSet("whitelist", new HashSet<String>(Collections.singleton("Airport"))).commit();
        allowOnTheAlert(app, "Airport");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AllowedNetworkListFragment allowed = new AllowedNetworkListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, allowed).commitNow();
        settle();
        ListView list = allowed.getView().findViewById(R.id.saved_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Airport", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

        // The blocked list holds none of it.
        BlockedNetworksListFragment blocked = new BlockedNetworksListFragment();
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        other.getSupportFragmentManager().beginTransaction().add(android.R.id.content, blocked).commitNow();
        settle();
        assertTrue(other.isFinishing());

        allowed.getView().findViewById(R.id.btn_select_all).performClick();
        assertTrue(((android.widget.CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).isChecked());
        // With all selected, select-all clears the selection; tapped once more it selects all again.
        allowed.getView().findViewById(R.id.btn_select_all).performClick();
        assertFalse(((android.widget.CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).isChecked());
        allowed.getView().findViewById(R.id.btn_select_all).performClick();
        allowed.getView().findViewById(R.id.btn_remove).performClick();
        settle();
        assertTrue(host.isFinishing());
        assertFalse(WifiSettingsStorage.get(app).getStringSet("whitelist", new HashSet<String>()).contains("Airport"));
    }
}
