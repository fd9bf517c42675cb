package com.zenrivio.verizon.vpn.services;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.lanrinor.stub.AndroidKeyStoreProvider;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.android.vpn.settings.VPNStorage;
import com.zenrivio.testing.Await;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.vpn_sdk.impl.VPNServiceFacade;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import servers.StandInTls;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityListenerServiceTest {

    @Test
    public void aStoppedServiceShowsNoLaterVpnState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        AndroidKeyStoreProvider.install();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "16");
        Robolectric.buildService(ConnectivityListenerService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();

        // Then a sign-in with no server there: the VPN's state is ERROR.
        new VPNStorage(app).transaction().putString(VPNServiceFacade.KEY_API_URL, "https://127.0.0.1/")
                .putString(VPNServiceFacade.KEY_API_PINS, String.join(",", StandInTls.pins()))
                .putString(VPNServiceFacade.KEY_PARTNER, "carrier").putString(VpnManager.KEY_TOKEN, "vzw-subscriber-42").commit();
        AtomicBoolean error = new AtomicBoolean();
        VpnManager.getInstance(app).addVpnStateListener(new VpnStateListener() {
            @Override
            public void vpnStateChanged(VPNState state) {
                error.compareAndSet(false, state == VPNState.ERROR);
            }

            @Override
            public void vpnError(SDKException exception) {
            }
        });
        VpnManager.getInstance(app).init();
        Await.until(error::get);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                app.getString(R.string.safewifi_notification_error_title).contentEquals(shadowOf(n).getContentTitle())));
    }
}
