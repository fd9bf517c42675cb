package com.zenrivio.verizon.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanrinor.pub.aidl.VpnConnectionStatus;
import com.lanrinor.sdk.vpnservice.PolarVpnService;
import com.lanrinor.stub.AndroidKeyStoreProvider;
import com.lanrinor.stub.VpnApiServer;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.settings.VPNStorage;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.services.ConnectivityListenerService;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.vpn_sdk.impl.VPNServiceFacade;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SafeWifiAutoConnectTest {

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }


    /** The next service started as the given class, skipping the others the app starts meanwhile. */
    static Intent started(Application app, Class<?> service, String action) throws InterruptedException {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())
                        && (action == null || action.equals(i.getAction()))) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void licensedUserIsProtectedOnUnknownWifiAndNotOnMobileData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        PolarVpnService.status.setValue(null);
        AndroidKeyStoreProvider.install();
        VpnApiServer server = VpnApiServer.start();
        server.addAccount("vzw-subscriber-42", true, 0);
        new VPNStorage(app).transaction().putString(VPNServiceFacade.KEY_API_URL, server.url())
                .putString(VPNServiceFacade.KEY_API_PINS, String.join(",", server.pins()))
                .putString(VPNServiceFacade.KEY_PARTNER, "carrier").putString(VpnManager.KEY_TOKEN, "vzw-subscriber-42").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowVpnService.setPrepareResult(null);
        WifiSecurityScanTest.connectOpenWifi(app, "CafeFree", "aa:bb:cc:dd:ee:01");

        // A subscription with Safe Wi-Fi: the component signs the VPN in, starts its listener and
        // protects the untrusted Wi-Fi, its start asked while the sign-in is under way.
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "16");
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        Robolectric.buildService(ConnectivityListenerService.class, started(app, ConnectivityListenerService.class, null))
                .create().startCommand(0, 1);
        Robolectric.buildService(PolarVpnService.class, started(app, PolarVpnService.class, PolarVpnService.ACTION_CONNECT))
                .create().startCommand(0, 1);
        await(() -> VpnManager.getInstance(app).getVpnState() == VPNState.CONNECTED);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "Safe Wi-Fi".contentEquals(shadowOf(n).getContentTitle())));
        await(() -> NetworkLogStorage.getInstance(app).getProtectedCount(0) == 1);

        // Mobile data: the VPN is turned off.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildService(PolarVpnService.class, started(app, PolarVpnService.class, PolarVpnService.ACTION_DISCONNECT))
                .create().startCommand(0, 2);
        await(() -> !VpnManager.getInstance(app).isVpnStarted());
        assertEquals(VpnConnectionStatus.DISCONNECTED, PolarVpnService.status.getValue());
    }
}
