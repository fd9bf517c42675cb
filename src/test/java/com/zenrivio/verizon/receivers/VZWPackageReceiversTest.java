package com.zenrivio.verizon.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.wsstorage.StateStorage;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VZWPackageReceiversTest {

    @Test
    public void packageReplacedRelaunchesOnceAndCarriesTheLegacyEulaOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VerizonSettings.getInstance(app).setLaunchRequired(true);
        app.getSharedPreferences("registration", Context.MODE_PRIVATE).edit()
                .putBoolean("legacy_eula_accepted", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        long end = System.currentTimeMillis() + 60000;
        while (!StateStorage.getInstance(app).isLegacyEulaAccepted() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        assertTrue(StateStorage.getInstance(app).isLegacyEulaAccepted());
        assertEquals(QuaveVexIntents.SHOW_SPLASH.toString(),
                shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(VerizonSettings.getInstance(app).isLaunchRequired());
        assertTrue(VerizonSettings.getInstance(app).isUpgradeFlowActive());
        assertTrue(VpnStorage.getInstance(app).isAppUpgraded());
    }

    @Test
    public void safeWifiHandsOverTheOpenWifiAlertAndItsRemovalResetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.verizon.safewifi3"));
        app.sendBroadcast(new Intent(QuaveVexIntents.AUTO_PROTECTION_WIFI_ACTION.toString())
                .setPackage(app.getPackageName()).putExtra("autoWifiProtectionKey", true));
        ShadowLooper.idleMainLooper();
        assertTrue(StateStorage.getInstance(app).isOpenWifiAlertEnabled());

        // another package's removal leaves it; the Safe Wi-Fi app's turns it off
        new VZWAutoconnectWifiReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        assertTrue(StateStorage.getInstance(app).isOpenWifiAlertEnabled());
        shadowOf(app.getPackageManager()).deletePackage("com.verizon.safewifi3");
        new VZWAutoconnectWifiReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.verizon.safewifi3")));
        assertFalse(StateStorage.getInstance(app).isOpenWifiAlertEnabled());
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
