package com.zenrivio.android.vpn.settings;

import android.app.Application;

import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.vpn_sdk.impl.VPNServiceFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.StandInTls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class VpnApiSettingsTest {

    /** Unset, the VPN API settings are those of its attribute set: the stand-in on this machine, pinned to its certificate; a value set stays. */
    @Test
    public void unsetVpnApiSettingsNameTheVpnApiOnThisMachine() {
        Application app = RuntimeEnvironment.getApplication();
        VPNStorage storage = new VPNStorage(app);
        assertEquals("https://127.0.0.2/", storage.getString(VPNServiceFacade.KEY_API_URL, ""));
        assertArrayEquals(StandInTls.pins(), storage.getString(VPNServiceFacade.KEY_API_PINS, "").split(","));
        assertFalse(storage.getString(VPNServiceFacade.KEY_PARTNER, "").isEmpty());
        assertFalse(storage.getString(VpnManager.KEY_TOKEN, "").isEmpty());

        storage.transaction().putString(VPNServiceFacade.KEY_API_URL, "https://vpn.example/").commit();
        assertEquals("https://vpn.example/", new VPNStorage(app).getString(VPNServiceFacade.KEY_API_URL, ""));
    }
}
