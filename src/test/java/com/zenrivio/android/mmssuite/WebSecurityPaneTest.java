/*
 * Opens the main activity with the web security tile's action and checks where each kind of user
 * lands. An unregistered user is sent to phone activation, with the action kept for afterwards. A
 * licensed, registered user gets the pane, which asks for the accessibility guide and then shows
 * the auto-protection pop-up and the reminder. A third test opens the Wi-Fi pane on a faked
 * connected Wi-Fi network and checks that its status text follows the stored protection flag.
 */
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrivio.fragments.VZWSAMMSMainFragment;
import com.zenrivio.sa.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web security pane, opened on the main screen by the web security tile's action ("main.sa").
 */
@RunWith(RobolectricTestRunner.class)
public class WebSecurityPaneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String action;

    @Before
    public void setUp() {
        // The action is taken from the tile itself, so the tests follow whatever action the tile
        // builds.
        action = new SATileFragment().getTargetIntent(app);
    }

    private FragmentActivity open(Intent intent) {
        FragmentActivity main = Robolectric.buildActivity(com.zenrivio.app.MainActivity.class, intent).setup().get();
        // Idles once after setup so work posted while the activity starts has run before the test
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void anUnregisteredUserIsSentToActivationAndComesBackToThePane() {
        open(new Intent(action));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(com.ixsarix.utils.QuaveVexIntents.ACTIVATE_PHONE.toString(), next.getAction());
        // The tile's action is passed on as the extra to act on after activation.
        assertEquals(action, next.getStringExtra("action_after_activation"));
    }

    @Test
    public void aLicensedUserGetsThePaneWhichAsksForAccessibilityAndThenOffersTheReminder() {
        // Licence type 3, with the second value one day (86,400,000 ms) after now and the third
        // value now.
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        // commit rather than apply, so the flag is written synchronously before the activity
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();

        FragmentActivity main = open(new Intent(action));
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.subPane);
        // The pane is the failure message, so a failed check shows what was shown instead.
        assertTrue(String.valueOf(pane), pane instanceof VZWSAMMSMainFragment);
        // The accessibility service is off: the guide is asked for, to come back to this pane.
        Intent guide = shadowOf(app).getNextStartedActivity();
        // The guide is taken as the next started activity, so nothing else may start before it,
        // and only its action's suffix is checked.
        assertTrue(String.valueOf(guide), guide != null && guide.getAction().endsWith(".accessibility_guide"));
        // The intent the guide carries back must hold the pane's action and the self-launch flag.
        Intent back = guide.getParcelableExtra("base-activity");
        assertEquals(action, back.getAction());
        assertTrue(back.getBooleanExtra("accessibility:self_launch", false));

        // Back from the guide: the auto-protection pop-up, then the reminder; "no" turns the reminder off.
        pane.onActivityResult(2, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Confirming the pop-up's primary button is what brings up the reminder dialog.
        popup.findViewById(R.id.okButtonPrimaryDialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog reminder =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        reminder.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true ensures that a false was actually stored under the reminder key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("sa_pref_protection_show_reminder_key", true));
    }

    @Test
    public void theWifiPaneTellsThatProtectionIsOffUntilItIsTurnedOn() {
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        // The Wi-Fi feature, an enabled radio, a connection with a network id and SSID, and an
        // active connected Wi-Fi network are all faked, so the pane sees a connected network.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI, true);
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSSID("CafeNet");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

        // The Wi-Fi tile's deep link ("wifisecurity") is the main screen's "wp".
        FragmentActivity main = open(new Intent(com.ixsarix.utils.QuaveVexIntents.SHOW_MAIN_MENU.toString() + ".wp"));
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.subPane);
        assertTrue(String.valueOf(pane), pane instanceof com.zenrivio.fragments.VZWWifiMMSMainFragment);
        android.widget.TextView status = pane.getView().findViewById(R.id.wifi_security_status);
        // The protection flag is not set yet, so the off text shows.
        assertEquals(app.getString(R.string.wifi_security_off), status.getText().toString());

        // Location permissions are granted and the flag is stored as true before the status is
        // read again.
        shadowOf(app).grantPermissions(com.zenrivio.wifi.LocationPermissions.getPermissions());
        ((com.zenrivio.android.storage.ConfigFile) com.zenrivio.wifi.config.WifiConfigProvider.getInstance(app))
                .edit().putBoolean("WiFiprotection", true).commit();
        // The same pane, not reopened, updates its text after the config change once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wifi_secure), status.getText().toString());
    }
}
