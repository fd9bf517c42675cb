package com.zenrivio.android.vpn.settings;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * Backed by storage named "vpn.storage"; another name would not see values saved here.
 */
public class VPNStorage extends ContextPrefStorage {
    public VPNStorage(Context context) {
        super(context, "vpn.storage");
        // The VPN API settings a user has not set come from the attribute set of this storage's name.
        fillDefault();
    }
}
