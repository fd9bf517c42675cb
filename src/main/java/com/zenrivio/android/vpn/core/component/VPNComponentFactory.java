package com.zenrivio.android.vpn.core.component;

import android.content.Context;

/**
 * The VPN feature's component factory, deposited with the framework's components.
 */
public class VPNComponentFactory {

    private final Context mContext;

    public VPNComponentFactory(Context context) {
        mContext = context.getApplicationContext();
    }
}
