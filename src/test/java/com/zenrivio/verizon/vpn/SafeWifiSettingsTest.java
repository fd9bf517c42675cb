/*
 * Drives SafeWiFiSettingsFragment inside MainVPNActivity against faked Wi-Fi scan results.
 * Clicking the settings row switches the protect-unknown-Wi-Fi flag in VpnStorage. The add link
 * opens a dialog that lists the named scanned networks, and picking the secured one stores it as
 * trusted. The remove button on the trusted list opens a confirmation dialog whose primary button
 * empties the list. The main looper is idled after each step so posted fragment work and
 * broadcasts are handled before the checks.
 */
package com.zenrivio.verizon.vpn;

import com.ixsarix.utils.QuaveVexIntents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.ui.activity.MainVPNActivity;
import com.zenrivio.verizon.vpn.ui.settings.SafeWiFiSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SafeWifiSettingsTest {

    /**
     * The BSSID ends in the SSID's length: "HomeNet" gives …:07, "CafeFree" …:08 and the empty
     * name …:00, so the three results stay distinct.
     */
    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "aa:bb:cc:dd:ee:0" + ssid.length();
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void togglesProtectionAndTrustsThenRemovesANetwork() {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        // Android hands out scan results only with location permission granted and location turned
        // on, so both are set.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One secured network, one open network and one without a name.
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet", "[WPA2-PSK-CCMP][ESS]"),
                network("CafeFree", "[ESS]"), network("", "[ESS]")));
        VpnStorage storage = VpnStorage.getInstance(app);
        // Starts from off, so one click on the row must turn it on.
        storage.setProtectUnknownWifiEnabled(false);

        MainVPNActivity screen = Robolectric.buildActivity(MainVPNActivity.class,
                QuaveVexIntents.SAFE_WIFI_VPN_ACTIVITY.getIntentObj(app)).setup().get();
        // commitNow attaches the fragment synchronously under the "settings" tag used to find it
        // later.
        screen.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SafeWiFiSettingsFragment(), "settings").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The protect-unknown-Wi-Fi row switches the setting.
        screen.findViewById(R.id.settingsItemSection).performClick();
        // A single click moved the flag from false to true.
        assertTrue(storage.isProtectUnknownWifiEnabled());

        // Add: the scan list offers the named networks not yet trusted; a secured one is trusted at once.
        screen.findViewById(R.id.addTrustedNetworksText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sent after the dialog is open, so the listing reacts to the new scan results.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = screen.getSupportFragmentManager().findFragmentByTag("settings");
        // The dialog is looked up by its tag in the fragment manager of the fragment in
        // addTrustedNetworksSection.
        DialogFragment list = (DialogFragment) settings.getChildFragmentManager()
                .findFragmentById(R.id.addTrustedNetworksSection).getFragmentManager().findFragmentByTag("scanned wifi dialog");
        ListView networks = list.getDialog().findViewById(R.id.wifiListView);
        // Two of the three scan results are listed; the one without a name is left out.
        assertEquals(2, networks.getAdapter().getCount());
        // The list order is not fixed, so the position of "HomeNet" is looked up first.
        int home = ((ScannedWiFi) networks.getAdapter().getItem(0)).getSsid().equals("HomeNet") ? 0 : 1;
        // Clicks the row with a null view, using the position as the id as well.
        networks.performItemClick(null, home, home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storage.getTrustedNetworks().size());
        // Trusted entries are stored as strings that contain the SSID, so the check uses contains.
        assertTrue(storage.getTrustedNetworks().iterator().next().contains("HomeNet"));

        // Remove: the row asks first, and removes on the confirmation.
        RecyclerView trusted = screen.findViewById(R.id.trustedNetworksRecycleView);
        // The RecyclerView creates its rows only during layout, so it is measured and laid out by
        // hand to make the remove button findable.
        trusted.measure(0, 0);
        trusted.layout(0, 0, 1000, 1000);
        // Only one network is trusted, so the first remove button found belongs to "HomeNet".
        trusted.findViewById(R.id.trustedNetworkRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) settings.getChildFragmentManager()
                .findFragmentById(R.id.addTrustedNetworksSection).getFragmentManager().findFragmentByTag("confirmation dialog");
        confirm.getDialog().findViewById(R.id.primaryDialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty iterator means the trusted set has no entries left.
        assertFalse(storage.getTrustedNetworks().iterator().hasNext());
    }
}
