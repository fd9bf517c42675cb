/*
 * Puts a licensed user on an open Wi-Fi network, hosts the entry fragment in a bare activity,
 * checks that its summary names the network, and that tapping the entry shows a dialog while
 * protection is still off.
 */
package com.zenrivio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VZWWiFiDialogEntryFragmentTest {

    @Test
    public void entryNamesTheCurrentNetworkAndAsksToTurnProtectionOnFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // Licence type 3 with Long.MAX_VALUE as expiry, so it cannot run out during the test.
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        // Uses another test's helper to make the device connected to an open network called
        // "Lobby" with that BSSID.
        WifiSecurityScanTest.connectOpenWifi(app, "Lobby", "aa:bb:cc:dd:ee:0b");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VZWWiFiDialogEntryFragment entry = new VZWWiFiDialogEntryFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
        // Lets posted main-thread work fill the summary before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView summary = entry.getView().findViewById(R.id.summary);
        assertEquals("Lobby", summary.getText().toString());

        // Licensed but the protection is off: the tap offers the set-up pop-up.
        entry.getView().findViewById(R.id.entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog gives the most recently shown dialog, or null when none was shown, hence
        // the null check.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup != null && popup.isShowing());
    }
}
