/*
 * Maps a client name to a new VPNServiceApi; only a name equal to VPNManagerImpl.VPN_SERVICE_NAME
 * is accepted, and any other name, null included, throws IllegalArgumentException.
 */
package com.zenrivio.vpn_sdk.impl;

import android.content.Context;

import com.zenrivio.vpn_sdk.interfaces.VPNServiceApi;

public final class VPNServiceApiFactory {
    private VPNServiceApiFactory() {
    }

    /** The VPN client named; "LanriNorVPNService" is the only one. */
    public static VPNServiceApi create(Context context, String name) {
        if (VPNManagerImpl.VPN_SERVICE_NAME.equals(name)) {
            return new LanriNorVPNService(context);
        }
        throw new IllegalArgumentException("No VPN service " + name);
    }
}
