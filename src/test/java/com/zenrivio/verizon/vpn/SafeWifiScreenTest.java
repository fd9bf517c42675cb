package com.zenrivio.verizon.vpn;

import com.ixsarix.utils.QuaveVexIntents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanrinor.sdk.vpnservice.PolarVpnService;
import com.lanrinor.stub.AndroidKeyStoreProvider;
import com.lanrinor.stub.VpnApiServer;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.vpn.VPNService;
import com.zenrivio.android.vpn.settings.VPNStorage;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.ui.activity.MainVPNActivity;
import com.zenrivio.vpn_sdk.impl.VPNServiceFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SafeWifiScreenTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void tappingTheShieldProtectsTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        PolarVpnService.status.setValue(null);
        AndroidKeyStoreProvider.install();
        VpnApiServer server = VpnApiServer.start();
        server.addAccount("vzw-subscriber-7", true, 0);
        new VPNStorage(app).transaction().putString(VPNServiceFacade.KEY_API_URL, server.url())
                .putString(VPNServiceFacade.KEY_API_PINS, String.join(",", server.pins()))
                .putString(VPNServiceFacade.KEY_PARTNER, "carrier").putString(VpnManager.KEY_TOKEN, "vzw-subscriber-7").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowVpnService.setPrepareResult(null);
        WifiSecurityScanTest.connectOpenWifi(app, "CafeFree", "aa:bb:cc:dd:ee:01");
        VpnManager.getInstance(app).init();
        VPNService vpn = (VPNService) AppFramework.getInstance(app).getService(VPNService.NAME);
        await(vpn::isLoggedIn);

        // Unknown networks are not protected on their own: the user turns Safe Wi-Fi on.
        VpnStorage.getInstance(app).setProtectUnknownWifiEnabled(false);
        MainVPNActivity screen = Robolectric.buildActivity(MainVPNActivity.class,
                QuaveVexIntents.SAFE_WIFI_VPN_ACTIVITY.getIntentObj(app)).setup().get();
        TextView status = screen.findViewById(R.id.vpn_connection_status_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Not protected", status.getText().toString());
        assertEquals("CafeFree", ((TextView) screen.findViewById(R.id.network_connected)).getText().toString());

        screen.findViewById(R.id.vpn_not_connected_image).performClick();
        Robolectric.buildService(PolarVpnService.class,
                SafeWifiAutoConnectTest.started(app, PolarVpnService.class, PolarVpnService.ACTION_CONNECT)).create().startCommand(0, 1);
        await(() -> "Protected".contentEquals(status.getText()));
    }
}
