package com.zenrivio.verizon.vpn.handlers;

import android.content.Context;

/**
 * After a boot: protects the network the device comes up on.
 */
public class BootCompletedHandler {
    private final Context context;

    public BootCompletedHandler(Context context) {
        this.context = context;
    }

    public void handle() {
        new VpnConnector(context).connect();
    }
}
